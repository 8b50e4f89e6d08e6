/*
 * Exposes fixed int ids as public static fields and has no methods. Because the class is abstract,
 * it cannot be instantiated directly.
 */
package app.timetable;

/**
 * Literal view ids in mutable static fields, each kept as written. Most letters pair a plain id
 * with a "0" id. Uppercase N through Z have no "0" partner. The "0" ids of I through M are the
 * week widget's views, named as the widget reads them.
 */
public abstract class ViewIds {
    /**
     * Plain uppercase ids run one apart from viewIdA = 2131362535 to viewIdZ = 2131362560, so a
     * letter's id is 2131362535 plus its alphabet index; D, at index 3, is 2131362538.
     */
    public static int viewIdA = 2131362535;
    public static int viewIdA0 = 2131362588;
    public static int viewIdB = 2131362536;
    public static int viewIdB0 = 2131362589;
    public static int viewIdC = 2131362537;
    public static int viewIdC0 = 2131362590;
    public static int viewIdD = 2131362538;
    public static int viewIdD0 = 2131362591;
    public static int viewIdE = 2131362539;
    public static int viewIdE0 = 2131362592;
    public static int viewIdF = 2131362540;
    public static int viewIdF0 = 2131362593;
    public static int viewIdG = 2131362541;
    public static int viewIdG0 = 2131362594;
    public static int viewIdH = 2131362542;
    public static int viewIdH0 = 2131362595;
    public static int viewIdI = 2131362543;
    /**
     * backgroundImage fills the place a viewIdI0 would take and keeps the offset of 53: 2131362543
     * + 53 = 2131362596.
     */
    public static int backgroundImage = 2131362596;
    public static int viewIdJ = 2131362544;
    /**
     * The "0" ids are not evenly spaced. content skips two values after backgroundImage, and
     * statusText and syncHint skip further, so none can be derived from its neighbour.
     */
    public static int content = 2131362599;
    public static int viewIdK = 2131362545;
    public static int weekGrid = 2131362600;
    public static int viewIdL = 2131362546;
    public static int statusText = 2131362603;
    public static int viewIdM = 2131362547;
    public static int syncHint = 2131362605;
    public static int viewIdN = 2131362548;
    public static int viewIdO = 2131362549;
    public static int viewIdP = 2131362550;
    public static int viewIdQ = 2131362551;
    public static int viewIdR = 2131362552;
    public static int viewIdS = 2131362553;
    public static int viewIdT = 2131362554;
    public static int viewIdU = 2131362555;
    public static int viewIdV = 2131362556;
    public static int viewIdW = 2131362557;
    public static int viewIdX = 2131362558;
    public static int viewIdY = 2131362559;
    public static int viewIdZ = 2131362560;
    /**
     * Lowercase plain ids start below the uppercase block at 2131362508. Their "0" partners begin
     * at 2131362561, one past viewIdZ, and end at z0 = 2131362587, one below viewIdA0.
     */
    public static int viewIdLowerA = 2131362508;
    public static int viewIdLowerA0 = 2131362561;
    public static int viewIdLowerB = 2131362509;
    public static int viewIdLowerB0 = 2131362562;
    public static int viewIdLowerC = 2131362510;
    public static int viewIdLowerC0 = 2131362563;
    public static int viewIdLowerD = 2131362511;
    public static int viewIdLowerD0 = 2131362564;
    public static int viewIdLowerE = 2131362512;
    public static int viewIdLowerE0 = 2131362565;
    public static int viewIdLowerF = 2131362513;
    public static int viewIdLowerF0 = 2131362566;
    public static int viewIdLowerG = 2131362514;
    public static int viewIdLowerG0 = 2131362567;
    public static int viewIdLowerH = 2131362515;
    public static int viewIdLowerH0 = 2131362568;
    public static int viewIdLowerI = 2131362516;
    public static int viewIdLowerI0 = 2131362569;
    public static int viewIdLowerJ = 2131362517;
    public static int viewIdLowerJ0 = 2131362570;
    public static int viewIdLowerK = 2131362518;
    public static int viewIdLowerK0 = 2131362571;
    public static int viewIdLowerL = 2131362519;
    public static int viewIdLowerL0 = 2131362572;
    public static int viewIdLowerM = 2131362520;
    public static int viewIdLowerM0 = 2131362573;
    public static int viewIdLowerN = 2131362521;
    public static int viewIdLowerN0 = 2131362574;
    public static int viewIdLowerO = 2131362522;
    public static int viewIdLowerO0 = 2131362575;
    public static int viewIdLowerP = 2131362523;
    public static int viewIdLowerP0 = 2131362576;
    public static int viewIdLowerQ = 2131362524;
    public static int viewIdLowerQ0 = 2131362577;
    public static int viewIdLowerR = 2131362525;
    public static int viewIdLowerR0 = 2131362578;
    public static int viewIdLowerS = 2131362526;
    public static int viewIdLowerS0 = 2131362579;
    public static int viewIdLowerT = 2131362527;
    public static int viewIdLowerT0 = 2131362580;
    public static int viewIdLowerU = 2131362528;
    public static int viewIdLowerU0 = 2131362581;
    public static int viewIdLowerV = 2131362529;
    public static int viewIdLowerV0 = 2131362582;
    public static int viewIdLowerW = 2131362530;
    public static int viewIdLowerW0 = 2131362583;
    /**
     * Both lowercase runs step by two here. x is 2131362532 rather than 2131362530 + 1, and x0 is
     * 2131362585 rather than 2131362583 + 1, so index arithmetic from a gives wrong ids from x on;
     * y and z then continue one apart.
     */
    public static int viewIdLowerX = 2131362532;
    public static int viewIdLowerX0 = 2131362585;
    public static int viewIdLowerY = 2131362533;
    public static int viewIdLowerY0 = 2131362586;
    public static int viewIdLowerZ = 2131362534;
    public static int viewIdLowerZ0 = 2131362587;
}
