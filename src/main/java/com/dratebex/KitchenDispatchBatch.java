/*
 * Mutable holder for one queued kitchen ticket job: its target, state, warning, the bill, and the
 * lines and messages to print.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.List;

public final class KitchenDispatchBatch
{
    public long jobId;
    public String targetKey = "";
    public String state = "";
    public String warning = "";
    public Models.BillSummary bill;
    public int billId;
    public final List<Models.BillLine> lines = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
}
