package com.dorririx.android;

public final class R {
    public static final class styleable {
        public static final int[] BetterButton = new int[] {
            16843106, 
            16843107, 
            16843108, 
            2130772055
        };
        public static final int BetterButton_android_shadowDx = 0;
        public static final int BetterButton_android_shadowDy = 1;
        public static final int BetterButton_android_shadowRadius = 2;
        public static final int BetterButton_shadowColors = 3;
        public static final int[] RoundedCornerImageView = new int[] {
            2130772099, 
            2130772100, 
            2130772101, 
            2130772102, 
            2130772103, 
            2130772104
        };
        public static final int RoundedCornerImageView_cornerPixels = 4;
        public static final int RoundedCornerImageView_greyscale = 5;
        public static final int RoundedCornerImageView_squareBL = 3;
        public static final int RoundedCornerImageView_squareBR = 2;
        public static final int RoundedCornerImageView_squareTL = 1;
        public static final int RoundedCornerImageView_squareTR = 0;
    }
    
    public static final class integer {
        public static final int card_flip_time_full = 2131427329;
        public static final int card_flip_time_half = 2131427330;
    }
    
    public static final class drawable {
        public static final int bg_light_grey_rounded = 2130837597;
        public static final int bg_white_rounded = 2130837598;
        public static final int bg_white_rounded_grey_border = 2130837599;
        public static final int bg_white_rounded_grey_border_rounded = 2130837600;
        public static final int bg_white_rounded_red_border = 2130837601;
        public static final int bg_white_rounded_red_border_rounded = 2130837602;
        public static final int bg_white_rounded_red_border_rounder = 2130837603;
        public static final int black_border_rounded = 2130837604;
        public static final int black_button_rounded_normal = 2130837605;
        public static final int black_button_rounded_selected = 2130837606;
        public static final int black_button_rounded_selector = 2130837607;
        public static final int black_shadow_bottom = 2130837608;
        public static final int black_shadow_top = 2130837609;
        public static final int blue_button_rounded_disabled = 2130837610;
        public static final int blue_button_rounded_normal = 2130837611;
        public static final int blue_button_rounded_selected = 2130837612;
        public static final int blue_button_rounded_selector = 2130837613;
        public static final int dropshadow = 2130837642;
        public static final int grey_border = 2130837643;
        public static final int grey_shadow_bottom = 2130837644;
        public static final int grey_shadow_top = 2130837645;
        public static final int none = 2130837758;
        public static final int orange_button_rounded_normal = 2130837759;
        public static final int orange_button_rounded_selected = 2130837760;
        public static final int orange_button_rounded_selector = 2130837761;
    }
    
    public static final class color {
        public static final int black = 2131230723;
        public static final int dark_blue = 2131230735;
        public static final int dark_grey = 2131230736;
        public static final int dark_orange = 2131230737;
        public static final int dark_yellow = 2131230738;
        public static final int facebook_blue_text = 2131230741;
        public static final int grey = 2131230742;
        public static final int grey_orange = 2131230743;
        public static final int invisible = 2131230744;
        public static final int light_blue = 2131230745;
        public static final int light_grey = 2131230746;
        public static final int light_orange = 2131230747;
        public static final int red = 2131230749;
        public static final int semitransparent_grey = 2131230755;
        public static final int solid_light_blue = 2131230757;
        public static final int transparent_dark_grey = 2131230761;
        public static final int transparent_lighter_grey = 2131230762;
        public static final int twitter_blue_text = 2131230763;
        public static final int white = 2131230766;
    }
    
    public static final class attr {
        public static final int cornerPixels = 2130772103;
        public static final int greyscale = 2130772104;
        public static final int shadowColors = 2130772055;
        public static final int squareBL = 2130772102;
        public static final int squareBR = 2130772101;
        public static final int squareTL = 2130772100;
        public static final int squareTR = 2130772099;
    }
    
    public static final class anim {
        public static final int card_flip_left_in = 2130968582;
        public static final int card_flip_left_out = 2130968583;
        public static final int card_flip_right_in = 2130968584;
        public static final int card_flip_right_out = 2130968585;
        public static final int cycle_7 = 2130968588;
        public static final int fade = 2130968589;
        public static final int fly_in_from_left = 2130968590;
        public static final int fly_in_from_right = 2130968591;
        public static final int fly_out_to_left = 2130968592;
        public static final int fly_out_to_right = 2130968593;
        public static final int grow_from_middle = 2130968594;
        public static final int hold = 2130968595;
        public static final int horizontal_flip = 2130968596;
        public static final int hyperspace_in = 2130968597;
        public static final int hyperspace_out = 2130968598;
        public static final int layout_animation_row_left_slide = 2130968599;
        public static final int layout_animation_row_right_back_slide = 2130968600;
        public static final int layout_animation_row_right_slide = 2130968601;
        public static final int layout_animation_table = 2130968602;
        public static final int layout_bottom_to_top_slide = 2130968603;
        public static final int layout_grid_fade = 2130968604;
        public static final int layout_grid_inverse_fade = 2130968605;
        public static final int layout_random_fade = 2130968606;
        public static final int layout_wave_scale = 2130968607;
        public static final int push_down_in = 2130968608;
        public static final int push_down_out = 2130968609;
        public static final int push_left_in = 2130968610;
        public static final int push_left_out = 2130968611;
        public static final int push_right_in = 2130968612;
        public static final int push_right_out = 2130968613;
        public static final int push_up_in = 2130968614;
        public static final int push_up_out = 2130968615;
        public static final int rotate_image = 2130968616;
        public static final int shake = 2130968617;
        public static final int shrink_to_middle = 2130968618;
        public static final int slide_back_right = 2130968619;
        public static final int slide_left = 2130968620;
        public static final int slide_right = 2130968621;
        public static final int slide_top_to_bottom = 2130968622;
        public static final int wave_scale = 2130968623;
        public static final int zoom_enter = 2130968624;
        public static final int zoom_exit = 2130968625;
    }
}
