/*
 * Declares 117 public static int fields keyed by letter: resUpper and resUpper0 for each of A to
 * Z, resLower and resLower0 for each of A to Z, and resLower1 for A to M only. None is final, so
 * each value is read at run time and any code may reassign it. Declaration order does not follow
 * value order, so a field must be reached by its name, never by its position.
 */
package app.resids;

/**
 * Because no field is a compile-time constant, none can appear as a switch case label or in an
 * annotation argument.
 */
public final class IdsF {
    /**
     * resUpperA to resUpperD hold scattered values; from resUpperE (2131820864) to resUpperZ
     * (2131820885) each letter is exactly one more than the previous one.
     */
    public static int resUpperA = 2131820824;
    /**
     * The resUpper0 values form one unbroken run, from A0 = 2131820912 up to Z0 = 2131820937, one
     * value per letter.
     */
    public static int resUpperA0 = 2131820912;
    public static int resUpperB = 2131820825;
    public static int resUpperB0 = 2131820913;
    public static int resUpperC = 2131820845;
    public static int resUpperC0 = 2131820914;
    public static int resUpperD = 2131820862;
    public static int resUpperD0 = 2131820915;
    public static int resUpperE = 2131820864;
    public static int resUpperE0 = 2131820916;
    public static int resUpperF = 2131820865;
    public static int resUpperF0 = 2131820917;
    public static int resUpperG = 2131820866;
    public static int resUpperG0 = 2131820918;
    public static int resUpperH = 2131820867;
    public static int resUpperH0 = 2131820919;
    public static int resUpperI = 2131820868;
    public static int resUpperI0 = 2131820920;
    public static int resUpperJ = 2131820869;
    public static int resUpperJ0 = 2131820921;
    public static int resUpperK = 2131820870;
    public static int resUpperK0 = 2131820922;
    public static int resUpperL = 2131820871;
    public static int resUpperL0 = 2131820923;
    public static int resUpperM = 2131820872;
    public static int resUpperM0 = 2131820924;
    public static int resUpperN = 2131820873;
    public static int resUpperN0 = 2131820925;
    public static int resUpperO = 2131820874;
    public static int resUpperO0 = 2131820926;
    public static int resUpperP = 2131820875;
    public static int resUpperP0 = 2131820927;
    public static int resUpperQ = 2131820876;
    public static int resUpperQ0 = 2131820928;
    public static int resUpperR = 2131820877;
    public static int resUpperR0 = 2131820929;
    public static int resUpperS = 2131820878;
    public static int resUpperS0 = 2131820930;
    public static int resUpperT = 2131820879;
    public static int resUpperT0 = 2131820931;
    public static int resUpperU = 2131820880;
    public static int resUpperU0 = 2131820932;
    public static int resUpperV = 2131820881;
    public static int resUpperV0 = 2131820933;
    public static int resUpperW = 2131820882;
    public static int resUpperW0 = 2131820934;
    public static int resUpperX = 2131820883;
    public static int resUpperX0 = 2131820935;
    public static int resUpperY = 2131820884;
    public static int resUpperY0 = 2131820936;
    public static int resUpperZ = 2131820885;
    public static int resUpperZ0 = 2131820937;
    /**
     * resLower values climb with the letter in runs of consecutive numbers broken by gaps, e.g. D
     * = 2131820587 jumps to E = 2131820591, and G = 2131820593 jumps to H = 2131820651; M through
     * V are one apart throughout.
     */
    public static int resLowerA = 2131820584;
    /**
     * resLower0 runs without gaps from A0 = 2131820886 to Z0 = 2131820911, ending just below
     * resUpperA0 = 2131820912, so the lower and upper 0 fields together form one 52-value
     * sequence.
     */
    public static int resLowerA0 = 2131820886;
    /**
     * resLower1 starts at 2131820938, one above resUpperZ0, and rises by one up to L1 =
     * 2131820949.
     */
    public static int resLowerA1 = 2131820938;
    public static int resLowerB = 2131820585;
    public static int resLowerB0 = 2131820887;
    public static int resLowerB1 = 2131820939;
    public static int resLowerC = 2131820586;
    public static int resLowerC0 = 2131820888;
    public static int resLowerC1 = 2131820940;
    public static int resLowerD = 2131820587;
    public static int resLowerD0 = 2131820889;
    public static int resLowerD1 = 2131820941;
    public static int resLowerE = 2131820591;
    public static int resLowerE0 = 2131820890;
    public static int resLowerE1 = 2131820942;
    public static int resLowerF = 2131820592;
    public static int resLowerF0 = 2131820891;
    public static int resLowerF1 = 2131820943;
    public static int resLowerG = 2131820593;
    public static int resLowerG0 = 2131820892;
    public static int resLowerG1 = 2131820944;
    public static int resLowerH = 2131820651;
    public static int resLowerH0 = 2131820893;
    public static int resLowerH1 = 2131820945;
    public static int resLowerI = 2131820652;
    public static int resLowerI0 = 2131820894;
    public static int resLowerI1 = 2131820946;
    public static int resLowerJ = 2131820653;
    public static int resLowerJ0 = 2131820895;
    public static int resLowerJ1 = 2131820947;
    public static int resLowerK = 2131820654;
    public static int resLowerK0 = 2131820896;
    public static int resLowerK1 = 2131820948;
    public static int resLowerL = 2131820706;
    public static int resLowerL0 = 2131820897;
    public static int resLowerL1 = 2131820949;
    public static int resLowerM = 2131820807;
    public static int resLowerM0 = 2131820898;
    /**
     * M1 skips two values past L1, landing on 2131820952 instead of 2131820950.
     */
    public static int resLowerM1 = 2131820952;
    /**
     * From N onwards there is no resLower1 field; only the plain and 0 forms exist.
     */
    public static int resLowerN = 2131820808;
    public static int resLowerN0 = 2131820899;
    public static int resLowerO = 2131820809;
    public static int resLowerO0 = 2131820900;
    public static int resLowerP = 2131820810;
    public static int resLowerP0 = 2131820901;
    public static int resLowerQ = 2131820811;
    public static int resLowerQ0 = 2131820902;
    public static int resLowerR = 2131820812;
    public static int resLowerR0 = 2131820903;
    public static int resLowerS = 2131820813;
    public static int resLowerS0 = 2131820904;
    public static int resLowerT = 2131820814;
    public static int resLowerT0 = 2131820905;
    public static int resLowerU = 2131820815;
    public static int resLowerU0 = 2131820906;
    public static int resLowerV = 2131820816;
    public static int resLowerV0 = 2131820907;
    public static int resLowerW = 2131820820;
    public static int resLowerW0 = 2131820908;
    public static int resLowerX = 2131820821;
    public static int resLowerX0 = 2131820909;
    public static int resLowerY = 2131820822;
    public static int resLowerY0 = 2131820910;
    /**
     * resLowerZ = 2131820823 sits one below resUpperA = 2131820824.
     */
    public static int resLowerZ = 2131820823;
    public static int resLowerZ0 = 2131820911;
}
