/*
 * Adds nothing to Wrapper; it can be passed to Wrapper.create as a module.
 */
package com.ad.analytiall_adapter;

import com.ad.wrapper.Wrapper;

public class AnalytiallAdapter extends Wrapper {
}
