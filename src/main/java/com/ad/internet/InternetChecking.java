/*
 * Adds nothing to Wrapper; it can be passed to Wrapper.create as a module.
 */
package com.ad.internet;

import com.ad.wrapper.Wrapper;

public class InternetChecking extends Wrapper {
}
