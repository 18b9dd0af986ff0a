package net.wellenix.components.android.multiscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import net.wellenix.components.android.camerareader.Recognizer;
import net.wellenix.components.android.camerareader.ScanActivity;
import net.wellenix.components.android.multiscan.common.ComponentDescription;
import net.wellenix.components.android.multiscan.common.DocumentData;
import net.wellenix.components.android.multiscan.common.DocumentInfo;
import net.wellenix.components.android.multiscan.common.MultiReaderComponentException;

/**
 * Activity, реализующий сканирование документов.
 */
public class MultiScanActivity extends ScanActivity {

    /**
     * Идентификатор поля Intent'а, ассоциированного с результатом активности {@link MultiScanActivity},
     * с помощью которого ассоциируется переменная типа {@link DocumentData}.
     */
    public static final String DOCUMENT_DATA = "data";

    /**
     * Идентификатор поля Intent'а, ассоциированного с результатом активности {@link MultiScanActivity},
     * с помощью которого ассоциируется описание ошибки распознавания.
     */
    public static final String ERROR_DESCRIPTION = "error_description";

    /**
     * Активити завершается с таким результатом, если по какой-то причине
     * не удалось организовать процесс распознавания документа. Как правило
     * причиной служит неожиданная ошибка компонентов распознавания.
     * При этом в intent'е, ассоциированным с результатом активити будет содержаться
     * информация об ошибке (см. {@link net.wellenix.components.android.multiscan.MultiScanActivity#ERROR_DESCRIPTION}).
     */
    @SuppressWarnings("unused")
    public static final int ERROR_RECOGNITION = 6;

    /**
     * Константа, ассоциируемая с полем Intent'а, используемого для
     * запуска активити {@link net.wellenix.components.android.multiscan.MultiScanActivity}.
     * Через это поле передется список компонентов для распознавания документов
     * (см. {@link net.wellenix.components.android.multiscan.common.ComponentDescription}).
     */
    public static final String EXTRA_COMPONENTS = "components";

    /**
     * Возможные API для камеры
     */
    public enum CameraApi {
        V1, // Camera API
        V2, // Camera2 API
    }

    /**
     * Интерфейс, через который {@link net.wellenix.components.android.multiscan.MultiScanActivity} запускается
     */
    public interface StartActivityDelegate {
        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Builder started from the given activity, which gets the result in onActivityResult.
     */
    public static Builder build(Activity activity) {
        return new Builder(activity);
    }

    /**
     * Builder для активити сканирования.
     */
    public static class Builder {

        /**
         * The default delegate starts the scan from the given activity, so the result arrives in
         * that activity's onActivityResult.
         */
        Builder(Activity activity) {
            _ctx = activity;
            _startDelegate = new StartActivityDelegate() {
                @Override
                public void startActivityForResult(Intent intent, int requestCode) {
                    activity.startActivityForResult(intent, requestCode);
                }
            };
        }

        /**
         * Lets a caller that is not the starting Activity decide how startActivityForResult is
         * invoked.
         */
        Builder(Context ctx, StartActivityDelegate start_delegate) {
            _ctx = ctx;
            _startDelegate = start_delegate;
        }

        /**
         * Добавляет компонент распознавания документов.
         * @return this для вызова сеттеров в цепочку.
         */
        public Builder withComponent(ComponentDescription component) {
            // Throws RuntimeException right away if the component class has no canonical name.
            // Components are tried in the order they are added.
            ComponentDescriptionParcel cdp = new ComponentDescriptionParcel(
                    component.component, component.config);
            _components.add(cdp);
            return this;
        }

        /**
         * Устанавливает начальное состояние фонарика (включен или выключен).
         * @param enabled true, если нужно включить фонарик, или false в противном случае.
         * @return this для вызова сеттеров в цепочку.
         */
        public Builder setFlashState(boolean enabled) {
            _flash = enabled;
            return this;
        }

        /**
         * Используется для определения пользовательской активити в наследнике
         * {@link net.wellenix.components.android.multiscan.MultiScanActivity}, которая
         * запускается после вызова метода {@link Builder#start(int)}.
         * @param activity тип пользовательской активити.
         * @return this для вызова сеттеров в цепочку.
         */
        @SuppressWarnings("unused")
        public Builder withCustomActivity(Class<? extends MultiScanActivity> activity) {
            _activity = activity;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder forceCameraApi(CameraApi api) {
            // If this method is never called, no camera_api extra is sent at all.
            switch (api) {
                case V1:
                    _cameraApi = 1;
                    break;

                case V2:
                    _cameraApi = 2;
                    break;
            }
            return this;
        }

        /**
         * Запускает активити сканирования. После завершения сканирования
         * в onActivityResult придет код requestCode, в Intent'е которого
         * можно получить данные документа. Информация о том, как забрать
         * результат сканирования - {@link net.wellenix.components.android.multiscan.MultiScanActivity#DOCUMENT_DATA}.
         * @param requestCode идентификатор запроса. Возвращается при вызове метода onActivityResult.
         */
        public void start(int requestCode) {
            Class<? extends MultiScanActivity> activity_class = _activity;
            // Falls back to this class when no custom subclass was set.
            if (activity_class == null) {
                activity_class = MultiScanActivity.class;
            }

            Intent intent = new Intent(_ctx, activity_class);

            // The list is sent even when empty. With no components, every frame reports that
            // nothing was found.
            intent.putParcelableArrayListExtra(EXTRA_COMPONENTS, _components);

            // The flash and camera extras are written only when set, so a receiver can tell "not
            // set" apart from false or a default value.
            if (_flash != null) {
                intent.putExtra("flash_state", _flash);
            }

            if (_cameraApi != null) {
                intent.putExtra("camera_api", _cameraApi);
            }

            _startDelegate.startActivityForResult(intent, requestCode);
        }

        private final Context _ctx;
        private final StartActivityDelegate _startDelegate;
        private final ArrayList<ComponentDescriptionParcel> _components =
                new ArrayList<ComponentDescriptionParcel>();
        private Class<? extends MultiScanActivity> _activity;
        Boolean _flash;
        private Integer _cameraApi = null;
    }

    /**
     * Обработчик события получения данных о документе.
     * @param data полученные данные.
     */
    protected void onData(DocumentData data) {
        // By default the activity finishes on the first recognized document. Overriding this is
        // the way to keep scanning.
        finish(data);
    }

    /**
     * Завершает активити. В качестве результата активити будет отдан
     * объект, xранящий данные о документе. Информация об этом доступна
     * через поле {@link net.wellenix.components.android.multiscan.MultiScanActivity#DOCUMENT_DATA}.
     * @param result объект, хранящий данные о документе.
     */
    protected void finish(DocumentData result) {

        // A null result still finishes with RESULT_OK, just without DOCUMENT_DATA. Callers must
        // check whether the extra is present.
        if (result != null) {
            Intent data = new Intent();
            data.putExtra(DOCUMENT_DATA, result);
            setResult(RESULT_OK, data);

        } else {
            setResult(RESULT_OK);
        }

        finish();
    }

    /**
     * Обработчик события обнаружения документа на камере.
     * @param location массив из 8 элементов, задающий четырехугольник, ограничивающий
     *                 распознанный на камере документ.
     */
    @SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
    protected void onLocated(float[] location) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Stays null if the activity was started without the extra. In that case
            // setupRecognizer adds no components.
            _components = intent.getParcelableArrayListExtra(EXTRA_COMPONENTS);
        }
    }

    @Override
    protected View getViewFinder(LayoutInflater inflater) {
        // Kept so recognition callbacks can move the outline.
        return _viewFinder = new ViewFinder(inflater.getContext());
    }

    @Override
    protected void setupRecognizer(Recognizer recognizer) {
        super.setupRecognizer(recognizer);

        final MultiReader multi_reader = new MultiReader(
                getApplicationContext(), new MultiReader.MultiReaderObserver() {
            @Override
            protected void onDocumentInfo(DocumentInfo info) {
                if (_viewFinder != null) {
                    // A location with data means recognized, and a location alone means detected.
                    // No location resets the outline to the full view.
                    if (info.location != null) {
                        if (info.data != null) {
                            _viewFinder.setLocation(ViewFinder.ELocationState.Recognized,
                                    info.location);
                        } else {
                            _viewFinder.setLocation(ViewFinder.ELocationState.Detected,
                                    info.location);
                        }
                    } else {
                        _viewFinder.setLocation(ViewFinder.ELocationState.Empty, null);
                    }
                }

                // onData runs before onLocated. With the default onData, the activity is already
                // finishing when onLocated is called.
                if (info.data != null) {
                    onData(info.data);
                }

                if (info.location != null) {
                    onLocated(info.location);
                }
            }

            @Override
            protected void onError(MultiReaderComponentException mrce) {
                // Any component error ends the scan with ERROR_RECOGNITION and puts the exception
                // message in ERROR_DESCRIPTION.
                Intent intent = new Intent();
                intent.putExtra(ERROR_DESCRIPTION, mrce.getMessage());
                setResult(ERROR_RECOGNITION, intent);
                finish();
            }
        });

        try {
            if (_components != null) {
                for (ComponentDescriptionParcel cdp : _components) {
                    // One failing component aborts setup. Components already created are dropped,
                    // and the reader is never added.
                    multi_reader.addComponent(cdp.newComponentInstance(getApplicationContext()));
                }
            }
        } catch (MultiReaderComponentException ex) {
            Intent intent = new Intent();
            intent.putExtra(ERROR_DESCRIPTION, ex.getMessage());
            setResult(ERROR_RECOGNITION, intent);
            finish();
            // Returning here skips addReader, so no frames are processed while the activity
            // finishes.
            return;
        }

        recognizer.addReader(multi_reader);
    }

    @Override
    protected void onRecognitionComplete() {
        super.onRecognitionComplete();
        // Every completion is counted. After more than 6 completions, and more than 1.5 s since
        // the last focus request, focus is requested again and the count restarts.
        _empty_recognitions++;

        final long now = System.currentTimeMillis();
        final long since_attempt = now - _last_focus;

        if (_empty_recognitions > 6 && since_attempt > 1500) {
            _last_focus = now;
            makeFocus();
            _empty_recognitions = 0;
        }
    }

    private ViewFinder _viewFinder;
    private ArrayList<ComponentDescriptionParcel> _components;
    /**
     * Starting from construction time means the first refocus comes at least 1.5 s after the
     * activity is created.
     */
    private long _last_focus = System.currentTimeMillis();
    private int _empty_recognitions = 0;
}
