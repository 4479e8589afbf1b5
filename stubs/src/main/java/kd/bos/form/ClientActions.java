/*
 * Stand-in for the host platform: builders of the client actions a plug-in sends.
 */
package kd.bos.form;

import kd.bos.form.builder.ListRowStyleBuilder;

public class ClientActions {

    public static ListRowStyleBuilder createRowStyleBuilder() {
        return new ListRowStyleBuilder();
    }
}
