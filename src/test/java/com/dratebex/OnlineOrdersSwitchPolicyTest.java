/*
 * Checks the three pure boolean rules of OnlineOrdersSwitchPolicy. automaticTarget gives the state
 * an automatic change would set, effectiveEnabled gives the state the switch shows, and
 * operatorCanChange says whether the operator may flip it.
 */
package com.dratebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OnlineOrdersSwitchPolicyTest {
    @Test public void automationAppliesUnderTheLockAndOtherwiseOnlySwitchesOff() {
        assertTrue(OnlineOrdersSwitchPolicy.automaticTarget(false, false, true, true));
        assertTrue(OnlineOrdersSwitchPolicy.automaticTarget(true, true, true, false));
        assertFalse(OnlineOrdersSwitchPolicy.automaticTarget(true, true, false, false));
        assertFalse(OnlineOrdersSwitchPolicy.automaticTarget(true, false, false, true));
    }

    @Test public void lockWithoutAutomaticSettingDisablesAndFreezesTheSwitch() {
        // Only the combination of a true first flag and a false second flag turns the effective
        // state off; making the second flag true restores it.
        assertTrue(OnlineOrdersSwitchPolicy.effectiveEnabled(false, false, true));
        assertFalse(OnlineOrdersSwitchPolicy.effectiveEnabled(true, false, true));
        assertTrue(OnlineOrdersSwitchPolicy.effectiveEnabled(true, true, true));
        assertFalse(OnlineOrdersSwitchPolicy.operatorCanChange(true, false, true));
        assertTrue(OnlineOrdersSwitchPolicy.operatorCanChange(true, true, false));
        assertTrue(OnlineOrdersSwitchPolicy.operatorCanChange(false, false, true));
    }
}
