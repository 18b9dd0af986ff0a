package net.wellenix.components.mrzocr;

public final class R {
    private R() {}
}
