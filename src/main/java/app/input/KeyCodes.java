/*
 * Holds a fixed set of key values as long constants, each produced once at class load by passing
 * an Android key code to KeyCodeUtilsKt.toKey. The static block also runs toKey and
 * KeyBatch.compute on many other codes but keeps none of those results, so only the named fields
 * carry values out of it. Callers read the constants directly and compare keys through isSameKey.
 * The class is abstract, and its only state is these final static fields.
 */
package app.input;

import keys.KeyCodeUtilsKt;

import util.KeyBatch;

// Key values built from Android key codes.
public abstract class KeyCodes {
    /**
     * Fixed at 0 by the static block rather than derived from any key code.
     */
    public static final int FLAGS;
    /**
     * Each long constant below is the toKey result for one Android key code; for example, BACK
     * comes from code 4 and DPAD_UP from code 19.
     */
    public static final long BACK;
    public static final long DPAD_UP;
    public static final long DPAD_DOWN;
    public static final long DPAD_LEFT;
    public static final long DPAD_RIGHT;
    public static final long DPAD_CENTER;
    public static final long TAB;
    public static final long ENTER;
    public static final long ESCAPE;
    public static final long PAGE_UP;
    public static final long PAGE_DOWN;
    public static final long NUMPAD_ENTER;

    static {
        FLAGS = 0;
        // The return values of these bare toKey calls are dropped, but the calls still run in this
        // order during class initialization.
        KeyCodeUtilsKt.toKey(0);
        KeyCodeUtilsKt.toKey(1);
        KeyCodeUtilsKt.toKey(2);
        KeyCodeUtilsKt.toKey(3);
        BACK = KeyCodeUtilsKt.toKey(4);
        // KeyBatch.compute takes five codes per call, and its result is dropped too, so codes such
        // as 259 to 263 reach it but get no named field.
        KeyBatch.compute(259, 260, 261, 262, 263);
        KeyBatch.compute(280, 281, 282, 283, 5);
        KeyCodeUtilsKt.toKey(6);
        DPAD_UP = KeyCodeUtilsKt.toKey(19);
        DPAD_DOWN = KeyCodeUtilsKt.toKey(20);
        DPAD_LEFT = KeyCodeUtilsKt.toKey(21);
        DPAD_RIGHT = KeyCodeUtilsKt.toKey(22);
        DPAD_CENTER = KeyCodeUtilsKt.toKey(23);
        KeyBatch.compute(268, 269, 270, 271, 24);
        KeyBatch.compute(25, 26, 27, 28, 7);
        KeyBatch.compute(8, 9, 10, 11, 12);
        KeyBatch.compute(13, 14, 15, 16, 81);
        KeyBatch.compute(69, 17, 70, 18, 29);
        KeyBatch.compute(30, 31, 32, 33, 34);
        KeyBatch.compute(35, 36, 37, 38, 39);
        KeyBatch.compute(40, 41, 42, 43, 44);
        KeyBatch.compute(45, 46, 47, 48, 49);
        KeyBatch.compute(50, 51, 52, 53, 54);
        KeyBatch.compute(55, 56, 57, 58, 59);
        KeyCodeUtilsKt.toKey(60);
        TAB = KeyCodeUtilsKt.toKey(61);
        KeyCodeUtilsKt.toKey(62);
        KeyCodeUtilsKt.toKey(63);
        KeyCodeUtilsKt.toKey(64);
        KeyCodeUtilsKt.toKey(65);
        ENTER = KeyCodeUtilsKt.toKey(66);
        KeyCodeUtilsKt.toKey(67);
        KeyCodeUtilsKt.toKey(112);
        ESCAPE = KeyCodeUtilsKt.toKey(111);
        KeyBatch.compute(113, 114, 115, 116, 117);
        KeyBatch.compute(118, 119, 120, 121, 122);
        KeyBatch.compute(123, 124, 277, 278, 279);
        KeyBatch.compute(68, 71, 72, 76, 73);
        KeyBatch.compute(74, 75, 77, 78, 79);
        KeyCodeUtilsKt.toKey(80);
        KeyCodeUtilsKt.toKey(82);
        KeyCodeUtilsKt.toKey(83);
        KeyCodeUtilsKt.toKey(84);
        PAGE_UP = KeyCodeUtilsKt.toKey(92);
        PAGE_DOWN = KeyCodeUtilsKt.toKey(93);
        KeyBatch.compute(94, 95, 96, 97, 98);
        KeyBatch.compute(99, 100, 101, 102, 103);
        KeyBatch.compute(104, 105, 106, 107, 108);
        KeyBatch.compute(109, 110, 188, 189, 190);
        KeyBatch.compute(191, 192, 193, 194, 195);
        KeyBatch.compute(196, 197, 198, 199, 200);
        KeyBatch.compute(201, 202, 203, 125, 131);
        KeyBatch.compute(132, 133, 134, 135, 136);
        KeyBatch.compute(137, 138, 139, 140, 141);
        KeyBatch.compute(142, 143, 144, 145, 146);
        KeyBatch.compute(147, 148, 149, 150, 151);
        KeyBatch.compute(152, 153, 154, 155, 156);
        KeyCodeUtilsKt.toKey(157);
        KeyCodeUtilsKt.toKey(158);
        KeyCodeUtilsKt.toKey(159);
        // NUMPAD_ENTER is built from code 160 rather than ENTER's 66, giving a second constant for
        // the keypad Enter key.
        NUMPAD_ENTER = KeyCodeUtilsKt.toKey(160);
        KeyBatch.compute(161, 162, 163, 126, 127);
        KeyBatch.compute(85, 86, 130, 87, 88);
        KeyBatch.compute(89, 90, 128, 222, 129);
        KeyBatch.compute(226, 272, 273, 274, 275);
        KeyBatch.compute(91, 164, 165, 166, 167);
        KeyBatch.compute(168, 169, 170, 171, 172);
        KeyBatch.compute(173, 174, 175, 176, 177);
        KeyBatch.compute(178, 179, 180, 181, 182);
        KeyBatch.compute(183, 184, 185, 186, 187);
        KeyBatch.compute(204, 205, 206, 207, 208);
        KeyBatch.compute(209, 210, 211, 212, 213);
        KeyBatch.compute(214, 215, 216, 217, 218);
        KeyBatch.compute(219, 220, 221, 223, 224);
        KeyBatch.compute(276, 225, 229, 230, 231);
        KeyBatch.compute(232, 233, 234, 235, 236);
        KeyBatch.compute(237, 238, 239, 240, 241);
        KeyBatch.compute(242, 243, 244, 245, 246);
        KeyBatch.compute(247, 248, 249, 250, 251);
        KeyBatch.compute(252, 253, 254, 255, 256);
        KeyBatch.compute(257, 258, 264, 265, 266);
        KeyBatch.compute(267, 284, 285, 286, 287);
        KeyCodeUtilsKt.toKey(288);
    }

    /**
     * Compares with ==, so two keys match only when their long values are identical; no mapping
     * between related keys, such as ENTER and NUMPAD_ENTER, happens here.
     */
    public static final boolean isSameKey(long key, long other) {
        return key == other;
    }
}
