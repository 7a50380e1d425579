/*
 * Section ids shared by the drawer, the main activity's switches and the Authenticator's section
 * checks. Values are unique but not contiguous; numbers such as 4 and 9 have no constant.
 */
package com.branetra.news;

public interface NavigationItems {

    int SECTION_ARTICLE = -1;
    int SECTION_WEATHER = -2;
    int SECTION_ABO = -99;

	int SECTION_START = 0;
    int SECTION_CATEGORIES = 1;
    int SECTION_FAVOURITES = 2;
    int SECTION_HELP = 3;
    int SECTION_E_PAPER = 5;
    int SECTION_GASTRO = 6;
    int SECTION_MEDIA = 7;
    int SECTION_REPORTER = 8;
    int SECTION_OFFLINE = 10;
    int SECTION_PUSH = 11;
    int SECTION_FONT = 12;
    int SECTION_LIST = 13;
    int SECTION_IMPRESS = 16;
    int SECTION_AGB = 17;
    int SECTION_DATA_PRIVACY = 18;
    int SECTION_ABOUT = 19;
}
