package vn.sylerix.safedistance;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_anio_logo = 0x7f010000;

        private drawable() {
        }
    }
}
