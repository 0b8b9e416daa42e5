/* Stand-in for the zxing scanner's Constant: the result extra's name. */
package com.yzq.zxinglibrary.common;

public class Constant {
    public static final String CODED_CONTENT = "codedContent";
}
