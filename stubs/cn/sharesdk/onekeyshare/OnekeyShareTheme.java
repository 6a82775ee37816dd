// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShareTheme: the share panel's look.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    CLASSIC
}
