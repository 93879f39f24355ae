/*
 * Returns the first letters of a name's first and last space-separated words, so "Ada King Byron"
 * gives "AB". Blank names give "".
 */
package com.calvorix.realresults;

public class InitialsFormatter {
    public String getInitials(String name){
        String initials = "";
        if(name.trim().length()>0){
            String parts[] = name.split(" ");
            // A leading space makes parts[0] empty, so " Ada" yields "A" from the last part only.
            if(parts[0].length()>0) {
                initials += parts[0].charAt(0);
            }
            if(parts.length>1){
                initials += parts[parts.length-1].charAt(0);
            }
        }
        return initials;
    }
}
