package com.evlenor.obdscanner;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int accent = 2131034137;
        public static int accent_dark = 2131034138;
        public static int background = 2131034143;
        public static int dark_accent = 2131034162;
        public static int dark_background = 2131034163;
        public static int dark_divider = 2131034164;
        public static int dark_surface = 2131034165;
        public static int dark_surface_elevated = 2131034166;
        public static int dark_tab_selected = 2131034167;
        public static int dark_tab_unselected = 2131034168;
        public static int dark_text_muted = 2131034169;
        public static int dark_text_primary = 2131034170;
        public static int dark_text_secondary = 2131034171;
        public static int divider = 2131034214;
        public static int error = 2131034215;
        public static int gauge_background = 2131034220;
        public static int gauge_rpm = 2131034221;
        public static int gauge_speed = 2131034222;
        public static int gauge_temp = 2131034223;
        public static int gauge_throttle = 2131034224;
        public static int ic_launcher_background = 2131034227;
        public static int log_debug = 2131034228;
        public static int log_error = 2131034229;
        public static int log_info = 2131034230;
        public static int log_success = 2131034231;
        public static int log_warning = 2131034232;
        public static int primary = 2131034886;
        public static int primary_dark = 2131034887;
        public static int primary_light = 2131034890;
        public static int status_connected = 2131034903;
        public static int status_connecting = 2131034904;
        public static int status_disconnected = 2131034905;
        public static int status_error = 2131034906;
        public static int success = 2131034907;
        public static int surface = 2131034908;
        public static int text_hint = 2131034915;
        public static int text_on_primary = 2131034916;
        public static int text_primary = 2131034917;
        public static int text_secondary = 2131034918;
        public static int warning = 2131034921;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_arrow_back = 2131165318;
        public static int ic_deloria_add = 2131165328;
        public static int ic_deloria_info = 2131165329;
        public static int ic_deloria_tune = 2131165330;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_menu = 2131165336;
        public static int ic_more_vert = 2131165337;
        public static int ic_status_dot = 2131165343;
        public static int status_indicator = 2131165416;
    }

    public static final class id {

        private id() {}

        public static int bottomBar = 2131230816;
        public static int btnBack = 2131230821;
        public static int btnClear = 2131230822;
        public static int btnClearDtc = 2131230823;
        public static int btnClearLogs = 2131230824;
        public static int btnCommonCommands = 2131230825;
        public static int btnConnect = 2131230826;
        public static int btnConnectCar = 2131230827;
        public static int btnDeepScan = 2131230828;
        public static int btnExportDiag = 2131230829;
        public static int btnInjection = 2131230830;
        public static int btnMenu = 2131230831;
        public static int btnMore = 2131230832;
        public static int btnReadDtc = 2131230833;
        public static int btnRefresh = 2131230834;
        public static int btnScan = 2131230835;
        public static int btnScanPids = 2131230836;
        public static int btnSend = 2131230837;
        public static int btnShare = 2131230838;
        public static int btnShareLogs = 2131230839;
        public static int btnStartDiag = 2131230840;
        public static int btnStartTcm = 2131230841;
        public static int btnStopDiag = 2131230842;
        public static int btnStopTcm = 2131230843;
        public static int btnSupportLogs = 2131230844;
        public static int btnTechnicalSupport = 2131230845;
        public static int btnUpdates = 2131230846;
        public static int btnVehicleProfile = 2131230847;
        public static int btnViewLogs = 2131230848;
        public static int cardAggressiveBt = 2131230853;
        public static int cardCanProtocol = 2131230854;
        public static int cardStandard = 2131230855;
        public static int cardStatus = 2131230856;
        public static int chipAtReset = 2131230868;
        public static int chipAtVersion = 2131230869;
        public static int chipPidsSupported = 2131230870;
        public static int chipProtocol = 2131230871;
        public static int chipReadDtc = 2131230872;
        public static int chipRpm = 2131230873;
        public static int chipSpeed = 2131230874;
        public static int chipVoltage = 2131230875;
        public static int contentLayout = 2131230889;
        public static int emptyState = 2131230939;
        public static int etCommand = 2131230944;
        public static int gearIndicator = 2131230965;
        public static int injectionContent = 2131230992;
        public static int levelIndicator = 2131231004;
        public static int loadingSection = 2131231010;
        public static int menu_about = 2131231037;
        public static int menu_advanced = 2131231038;
        public static int menu_classic_view = 2131231039;
        public static int menu_demo_mode = 2131231040;
        public static int menu_diagnostic = 2131231041;
        public static int menu_export_data = 2131231042;
        public static int menu_logs = 2131231043;
        public static int menu_transmission = 2131231044;
        public static int progressBar = 2131231132;
        public static int progressScanning = 2131231133;
        public static int progressSection = 2131231134;
        public static int rbAggressiveBt = 2131231139;
        public static int rbCanProtocol = 2131231140;
        public static int rbStandard = 2131231141;
        public static int recyclerView = 2131231143;
        public static int rvAvailableDevices = 2131231152;
        public static int rvLogs = 2131231153;
        public static int rvPairedDevices = 2131231154;
        public static int scrollConsole = 2131231161;
        public static int scrollView = 2131231164;
        public static int sectionAdapter = 2131231176;
        public static int sectionModules = 2131231177;
        public static int sectionPids = 2131231178;
        public static int sectionProtocol = 2131231179;
        public static int sectionSnapshot = 2131231180;
        public static int sectionVehicleId = 2131231181;
        public static int statusBar = 2131231218;
        public static int statusDot = 2131231219;
        public static int statusIndicator = 2131231220;
        public static int summarySection = 2131231225;
        public static int switchExtraDebug = 2131231227;
        public static int tabLayout = 2131231228;
        public static int technicalOptions = 2131231243;
        public static int toolbar = 2131231265;
        public static int tvAppVersion = 2131231277;
        public static int tvAtTemp = 2131231278;
        public static int tvConnectionStatus = 2131231279;
        public static int tvConsole = 2131231280;
        public static int tvCoolantTemp = 2131231281;
        public static int tvCurrentConfig = 2131231282;
        public static int tvCurrentStep = 2131231283;
        public static int tvDeviceAddress = 2131231284;
        public static int tvDeviceName = 2131231285;
        public static int tvDtcCodes = 2131231286;
        public static int tvEmptyMessage = 2131231287;
        public static int tvEngineLoad = 2131231288;
        public static int tvEngineRpm = 2131231289;
        public static int tvEngineTemp = 2131231290;
        public static int tvErrorCount = 2131231291;
        public static int tvFuelLevel = 2131231292;
        public static int tvGear = 2131231293;
        public static int tvHeader = 2131231294;
        public static int tvInputShaft = 2131231295;
        public static int tvIntakeTemp = 2131231296;
        public static int tvLabel = 2131231297;
        public static int tvLoadingStatus = 2131231298;
        public static int tvLog = 2131231299;
        public static int tvMessage = 2131231300;
        public static int tvModuleInfo = 2131231301;
        public static int tvOutputShaft = 2131231302;
        public static int tvPidsFound = 2131231303;
        public static int tvProgressDetail = 2131231304;
        public static int tvRpm = 2131231305;
        public static int tvSolenoids = 2131231306;
        public static int tvSpeed = 2131231307;
        public static int tvStatus = 2131231308;
        public static int tvSubStatus = 2131231309;
        public static int tvSubtitle = 2131231310;
        public static int tvSuccessCount = 2131231311;
        public static int tvTag = 2131231312;
        public static int tvTcLockup = 2131231313;
        public static int tvTcSlip = 2131231314;
        public static int tvThrottle = 2131231315;
        public static int tvTimestamp = 2131231316;
        public static int tvTitle = 2131231317;
        public static int tvValue = 2131231318;
        public static int tvVehicleProfileInfo = 2131231319;
        public static int tvVoltage = 2131231320;
        public static int tvWarningCount = 2131231321;
        public static int viewPager = 2131231329;
        public static int webView = 2131231338;
    }

    public static final class layout {

        private layout() {}

        public static int activity_advanced = 2131427356;
        public static int activity_device_list = 2131427357;
        public static int activity_diagnostic = 2131427358;
        public static int activity_diagnostic_guide = 2131427359;
        public static int activity_ecu_info = 2131427360;
        public static int activity_injection_analysis = 2131427361;
        public static int activity_log_viewer = 2131427362;
        public static int activity_main = 2131427363;
        public static int activity_scanner = 2131427364;
        public static int activity_settings = 2131427365;
        public static int activity_transmission = 2131427366;
        public static int activity_whats_new = 2131427367;
        public static int fragment_data_list = 2131427384;
        public static int item_data_header = 2131427387;
        public static int item_data_value = 2131427388;
        public static int item_device = 2131427389;
        public static int item_log = 2131427390;
    }

    public static final class menu {

        private menu() {}

        public static int main_menu = 2131558400;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131755036;
        public static int bluetooth_not_available = 2131755038;
        public static int bluetooth_not_enabled = 2131755039;
        public static int btn_clear_logs = 2131755046;
        public static int btn_connect = 2131755047;
        public static int btn_disconnect = 2131755048;
        public static int btn_scan_devices = 2131755049;
        public static int btn_share_logs = 2131755050;
        public static int btn_view_logs = 2131755051;
        public static int connect = 2131755063;
        public static int disconnect = 2131755064;
        public static int error_communication = 2131755066;
        public static int error_connection_failed = 2131755067;
        public static int error_no_response = 2131755069;
        public static int error_protocol = 2131755070;
        public static int label_coolant_temp = 2131755077;
        public static int label_engine_load = 2131755078;
        public static int label_fuel_level = 2131755079;
        public static int label_intake_temp = 2131755080;
        public static int label_rpm = 2131755081;
        public static int label_speed = 2131755082;
        public static int label_throttle = 2131755083;
        public static int label_voltage = 2131755084;
        public static int no_devices_found = 2131755185;
        public static int permission_required = 2131755191;
        public static int scanning = 2131755192;
        public static int status_connected = 2131755200;
        public static int status_connecting = 2131755201;
        public static int status_disconnected = 2131755202;
        public static int status_error = 2131755203;
        public static int title_available_devices = 2131755204;
        public static int title_logs = 2131755205;
        public static int title_paired_devices = 2131755206;
        public static int title_select_device = 2131755207;
        public static int unit_celsius = 2131755208;
        public static int unit_kmh = 2131755209;
        public static int unit_percent = 2131755210;
        public static int unit_rpm = 2131755211;
        public static int unit_volts = 2131755212;
    }

    public static final class style {

        private style() {}

        public static int ButtonPrimary = 2131820831;
        public static int ButtonSecondary = 2131820832;
        public static int CardStyle = 2131820833;
        public static int DeloriaButton = 2131820837;
        public static int DeloriaShape = 2131820838;
        public static int GaugeCard = 2131820839;
        public static int GaugeLabel = 2131820840;
        public static int GaugeUnit = 2131820841;
        public static int GaugeValue = 2131820842;
        public static int StatusIndicator = 2131820956;
        public static int Theme_Deloria = 2131821099;
        public static int Theme_Deloria_Dark = 2131821100;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 2131951616;
    }
}
