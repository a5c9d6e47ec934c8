/*
 * An empty Wrapper subclass that Wrapper.create can load as a module.
 */
package com.ad.hardpromo;

import com.ad.wrapper.Wrapper;

public class HardPromo extends Wrapper {
}
