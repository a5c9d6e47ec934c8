/*
 * An empty Wrapper subclass that can be named as a module in Wrapper.create.
 */
package com.ad.dummywrapper;

import com.ad.wrapper.Wrapper;

public class DummyWrapper extends Wrapper {
}
