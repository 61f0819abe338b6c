/*
 * Holds three parallel groups of names, float lists and latest dates, with dates starting at -1
 * and names empty.
 */
package com.obdenor.fitnessmate2;

import java.util.List;

class AllTuples {
    public String[] name1, name2, name3;
    public List<Float> values1, values2, values3;
    public long maxDate1, maxDate2, maxDate3;

    public AllTuples() {
        maxDate1 = maxDate2 = maxDate3= -1;
        name1 = name2 = name3= new String[0];
    }
}
