package bg.georgi.sshterminal;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int bg = 2131099682;
        public static int panel = 2131100402;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230866;
        public static int ic_launcher_foreground = 2131230867;
        public static int ic_stat = 2131230876;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_host_edit = 2131492892;
        public static int activity_key_gen = 2131492893;
        public static int activity_lock = 2131492894;
        public static int activity_main = 2131492895;
        public static int activity_settings = 2131492896;
        public static int activity_terminal = 2131492897;
        public static int item_host = 2131492917;
        public static int view_update_banner = 2131492979;

        private layout() {
        }
    }

    public static final class id {
        public static int activeSessions = 2131296322;
        public static int add = 2131296324;
        public static int address = 2131296325;
        public static int appLock = 2131296332;
        public static int authGroup = 2131296336;
        public static int authKey = 2131296337;
        public static int authPassword = 2131296338;
        public static int comment = 2131296368;
        public static int copyPublicKey = 2131296376;
        public static int delete = 2131296388;
        public static int done = 2131296402;
        public static int edit = 2131296414;
        public static int empty = 2131296419;
        public static int fileName = 2131296429;
        public static int fingerprint = 2131296434;
        public static int form = 2131296448;
        public static int generate = 2131296451;
        public static int generateKey = 2131296452;
        public static int group = 2131296458;
        public static int keyInput = 2131296481;
        public static int keyLoaded = 2131296482;
        public static int keySection = 2131296483;
        public static int keySummary = 2131296484;
        public static int keys = 2131296485;
        public static int list = 2131296494;
        public static int loadKey = 2131296497;
        public static int message = 2131296523;
        public static int name = 2131296557;
        public static int passphrase = 2131296596;
        public static int passphrase2 = 2131296597;
        public static int password = 2131296598;
        public static int port = 2131296605;
        public static int privateKey = 2131296609;
        public static int publicKey = 2131296612;
        public static int removeKey = 2131296616;
        public static int replaceKey = 2131296617;
        public static int result = 2131296619;
        public static int root = 2131296625;
        public static int save = 2131296628;
        public static int saved = 2131296631;
        public static int settings = 2131296653;
        public static int startup = 2131296680;
        public static int steps = 2131296683;
        public static int subtitle = 2131296688;
        public static int tabBar = 2131296689;
        public static int tabs = 2131296691;
        public static int terminals = 2131296705;
        public static int title = 2131296723;
        public static int tmuxSection = 2131296726;
        public static int tmuxSession = 2131296727;
        public static int unlock = 2131296746;
        public static int updateAction = 2131296748;
        public static int updateAuto = 2131296749;
        public static int updateBanner = 2131296750;
        public static int updateBusyHint = 2131296751;
        public static int updateChangelog = 2131296752;
        public static int updateCheck = 2131296753;
        public static int updateDisabled = 2131296754;
        public static int updateInfo = 2131296755;
        public static int updateLastCheck = 2131296756;
        public static int updatePermissionHint = 2131296757;
        public static int updateProgress = 2131296758;
        public static int updateStatus = 2131296759;
        public static int updateTitle = 2131296760;
        public static int updateVersion = 2131296761;
        public static int useTmux = 2131296763;
        public static int username = 2131296764;

        private id() {
        }
    }

    public static final class style {
        public static int SettingsHeader = 2131820885;
        public static int SettingsHint = 2131820886;
        public static int Theme_SshTerminal = 2131821174;

        private style() {
        }
    }
}
