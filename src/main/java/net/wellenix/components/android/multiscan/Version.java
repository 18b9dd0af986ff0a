package net.wellenix.components.android.multiscan;

/**
 * Класс, содержащий информацию о версии компонента распознавания документов.
 */
@SuppressWarnings({"WeakerAccess", "SameReturnValue"})
public class Version {

    /**
     * Текущая версия компонента в виде строки.
     * @return строковое представление версии компонента.
     */
    public static String getVersion() {
        // The version is a literal, so it has to be changed by hand for each release.
        return "1.5.1";
    }
}
