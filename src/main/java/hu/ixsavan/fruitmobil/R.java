package hu.ixsavan.fruitmobil;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int ablak_be = 2130771980;
        public static int ablak_ki = 2130771981;
        public static int ablak_kifele = 2130771982;

        private anim() {
        }
    }

    public static final class drawable {
        public static int adminvektor = 2131165263;
        public static int aktiv1 = 2131165264;
        public static int asztalhatter = 2131165265;
        public static int back1 = 2131165266;
        public static int bezarx = 2131165267;
        public static int casino_icon = 2131165276;
        public static int check = 2131165277;
        public static int check2 = 2131165278;
        public static int cross = 2131165279;
        public static int down1 = 2131165280;
        public static int edit_text_design = 2131165281;
        public static int excel = 2131165282;
        public static int excelvektor = 2131165283;
        public static int feherkarika = 2131165284;
        public static int feherkarika_aktiv = 2131165285;
        public static int fogas1 = 2131165286;
        public static int fogasvektor = 2131165287;
        public static int fruitoff = 2131165288;
        public static int fruiton = 2131165289;
        public static int gombhatter = 2131165290;
        public static int gombhatter_billentyu = 2131165291;
        public static int gombhatter_billentyu_lent = 2131165292;
        public static int gombhatteraktiv = 2131165293;
        public static int gombhatterkerek = 2131165294;
        public static int ic_athelyezes = 2131165295;
        public static int ic_bontas = 2131165296;
        public static int ic_cloud = 2131165303;
        public static int ic_delete = 2131165304;
        public static int ic_elvitel = 2131165305;
        public static int ic_extraborravalo = 2131165306;
        public static int ic_fizetes = 2131165307;
        public static int ic_kategorianezet = 2131165308;
        public static int ic_kedvezmeny = 2131165309;
        public static int ic_kuldes_nyomtato = 2131165310;
        public static int ic_launcher_hatter = 2131165311;
        public static int ic_man_user = 2131165312;
        public static int ic_man_userpiros = 2131165313;
        public static int ic_minus = 2131165314;
        public static int ic_nextround = 2131165315;
        public static int ic_nyelvek = 2131165316;
        public static int ic_plus = 2131165318;
        public static int ic_reply = 2131165319;
        public static int ic_reply_feher = 2131165320;
        public static int ic_right_arrow = 2131165321;
        public static int ic_search = 2131165322;
        public static int ic_smartphone = 2131165323;
        public static int ic_smartphone2 = 2131165324;
        public static int ic_smartphone2a = 2131165325;
        public static int ic_smartphonea = 2131165326;
        public static int ic_szekplusz = 2131165327;
        public static int ic_szemelyzet = 2131165328;
        public static int ic_szuro = 2131165329;
        public static int ic_vip = 2131165330;
        public static int ic_visszanyil = 2131165331;
        public static int idorend1 = 2131165332;
        public static int idorend2 = 2131165333;
        public static int ikon_osszevon = 2131165334;
        public static int ikon_peldany = 2131165335;
        public static int ikon_sorrend = 2131165336;
        public static int ikon_vendeg = 2131165337;
        public static int katharomszog = 2131165338;
        public static int katharomszogaktiv = 2131165339;
        public static int kep1 = 2131165340;
        public static int kep2 = 2131165341;
        public static int kep3 = 2131165342;
        public static int kep4 = 2131165343;
        public static int kep5 = 2131165344;
        public static int kep6 = 2131165345;
        public static int kiosk_icon = 2131165346;
        public static int kiskek = 2131165347;
        public static int kiskek_lent = 2131165348;
        public static int kisszurke = 2131165349;
        public static int kisszurke_lent = 2131165350;
        public static int kocsogalmanagy = 2131165351;
        public static int kor1 = 2131165352;
        public static int kor2 = 2131165353;
        public static int login_bg = 2131165354;
        public static int logo_server_fail = 2131165355;
        public static int logo_server_ok = 2131165356;
        public static int message_down = 2131165357;
        public static int mobile_device_icon = 2131165358;
        public static int netpincer = 2131165359;
        public static int nyelv1 = 2131165372;
        public static int nyelv10 = 2131165373;
        public static int nyelv11 = 2131165374;
        public static int nyelv12 = 2131165375;
        public static int nyelv13 = 2131165376;
        public static int nyelv14 = 2131165377;
        public static int nyelv15 = 2131165378;
        public static int nyelv16 = 2131165379;
        public static int nyelv2 = 2131165380;
        public static int nyelv3 = 2131165381;
        public static int nyelv4 = 2131165382;
        public static int nyelv5 = 2131165383;
        public static int nyelv6 = 2131165384;
        public static int nyelv7 = 2131165385;
        public static int nyelv8 = 2131165386;
        public static int nyelv9 = 2131165387;
        public static int olv0 = 2131165388;
        public static int olv1 = 2131165389;
        public static int opcio = 2131165390;
        public static int opcio2 = 2131165391;
        public static int order_asztalhatter = 2131165392;
        public static int order_check = 2131165393;
        public static int order_gombhatter = 2131165394;
        public static int orszag1 = 2131165395;
        public static int orszag2 = 2131165396;
        public static int orszag3 = 2131165397;
        public static int orszag4 = 2131165398;
        public static int orszag5 = 2131165399;
        public static int orszag6 = 2131165400;
        public static int panel2 = 2131165401;
        public static int pdf1 = 2131165402;
        public static int pdfvektor = 2131165403;
        public static int phone = 2131165404;
        public static int phone2 = 2131165405;
        public static int pingomb = 2131165406;
        public static int pipa = 2131165407;
        public static int pipa2 = 2131165408;
        public static int sorhatter = 2131165409;
        public static int sorhatter_aktiv = 2131165410;
        public static int sorhatterpiros = 2131165411;
        public static int storno = 2131165412;
        public static int stornovektor = 2131165413;
        public static int szemely1 = 2131165414;
        public static int szemely2 = 2131165415;
        public static int szerkesztesfeher = 2131165416;
        public static int szurimage = 2131165417;
        public static int szurnyom = 2131165418;
        public static int szurnyomvektor = 2131165419;
        public static int termekharomszog = 2131165420;
        public static int teyalogo = 2131165422;
        public static int up1 = 2131165425;
        public static int vipporgoikon = 2131165426;
        public static int wolt = 2131165427;
        public static int www_icon = 2131165428;
        public static int zoldsor1 = 2131165429;

        private drawable() {
        }
    }

    public static final class id {
        public static int allapot = 2131230780;
        public static int logo = 2131230825;
        public static int szinkrongomb = 2131230872;

        private id() {
        }
    }

    public static final class layout {
        public static int splash = 2131427366;
        public static int szinkronallapot = 2131427368;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_fruitkicsi = 2131492864;
        public static int ic_launcher = 2131492865;
        public static int ic_launcher_elotet = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int hatalmas_fruit_windows = 2131558400;
        public static int wait = 2131558402;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131623970;
        public static int notifivation_text = 2131624026;

        private string() {
        }
    }

    public static final class style {
        public static int FruitAblakAnimacio = 2131689636;
        public static int Theme_IxsaVan = 2131689742;
        public static int pingomb = 2131689827;

        private style() {
        }
    }
}
