/*
 * An empty public class with no fields and no methods.
 */
package com.lordenex.taxi;

public class UpdataInfo {
}
