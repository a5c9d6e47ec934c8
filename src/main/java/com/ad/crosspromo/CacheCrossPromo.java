/*
 * Adds nothing to Wrapper; it can be handed to Wrapper.create as a module class.
 */
package com.ad.crosspromo;

import com.ad.wrapper.Wrapper;

public class CacheCrossPromo extends Wrapper {
}
