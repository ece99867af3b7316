// Stand-in for the Baidu map SDK's MKSearch, written for this app; not the vendor's code.
// The app only declares a field of this type and never uses it.
package com.baidu.mapapi;

public class MKSearch {
}
