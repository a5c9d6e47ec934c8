/*
 * Adds nothing to Wrapper; Wrapper.create can take it as a module.
 */
package com.ad.flurry;

import com.ad.wrapper.Wrapper;

public class Flurry extends Wrapper {
}
