// Stand-in for com.vungle.warren.AdConfig (Vungle publisher SDK): NOT the real library. The
// stand-in ad has no options.
package com.vungle.warren;

public class AdConfig {
}
