package com.weltafen.evrobex.sdk.ads;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_wallet_install = 2131755054;
        public static final int app_wallet_install_wallet_from_ads = 2131755055;
        public static final int app_wallet_install_wallet_from_iab = 2131755056;
        public static final int app_wallet_skip = 2131755057;
        public static final int app_wallet_wallet_missing = 2131755058;
        public static final int poa_wallet_not_installed_notification_body = 2131755088;
        public static final int poa_wallet_not_installed_notification_title = 2131755089;

        private string() {
        }
    }

    public static final class layout {
        public static final int install_dialog_activity = 2131492910;
        public static final int loading_dialog_install = 2131492911;
        public static final int wallet_install_dialog = 2131492934;

        private layout() {
        }
    }

    public static final class id {
        public static final int dialog_wallet_install_button_cancel = 2131296323;
        public static final int dialog_wallet_install_button_download = 2131296324;
        public static final int dialog_wallet_install_image_graphic = 2131296325;
        public static final int dialog_wallet_install_image_icon = 2131296326;
        public static final int dialog_wallet_install_text_message = 2131296327;
        public static final int loading_dialog_install = 2131296378;
        public static final int progressBar = 2131296409;

        private id() {
        }
    }

    public static final class font {
        public static final int roboto_bolt = 2131230720;
        public static final int roboto_medium = 2131230721;
        public static final int roboto_regular = 2131230722;

        private font() {
        }
    }

    public static final class drawable {
        public static final int background_card = 2131165277;
        public static final int dialog_wallet_install_download_button_background = 2131165285;
        public static final int dialog_wallet_install_empty_image = 2131165286;
        public static final int dialog_wallet_install_graphic = 2131165287;
        public static final int dialog_wallet_install_icon = 2131165288;
        public static final int dialog_wallet_install_parent_background = 2131165289;
        public static final int dialog_wallet_install_shape_color_normal = 2131165290;
        public static final int dialog_wallet_install_shape_color_pressed = 2131165291;
        public static final int gradient_progress = 2131165292;

        private drawable() {
        }
    }

    public static final class color {
        public static final int btn_end_gradient_color = 2131034148;
        public static final int btn_start_gradient_color = 2131034149;
        public static final int dialog_wallet_install_download_button_text_color = 2131034172;
        public static final int transparent = 2131034246;
        public static final int white = 2131034248;

        private color() {
        }
    }

    public static final class bool {
        public static final int dialog_wallet_install_has_image = 2130968579;

        private bool() {
        }
    }
}
