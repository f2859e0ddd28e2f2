package films.hapbox;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int tv_banner = 2131034206;

        public static int ic_hapbox = 2131034193;

        private drawable() {
        }
    }

    public static final class xml {
        public static int update_paths = 2131689472;

        private xml() {
        }
    }
}
