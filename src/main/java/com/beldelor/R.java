package com.beldelor;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;        // com.beldelor.R.mipmap.ic_launcher
        public static int ic_launcher_round = 0x7f080001;  // com.beldelor.R.mipmap.ic_launcher_round

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;           // com.beldelor.R.string.app_name

        private string() {}
    }
}
