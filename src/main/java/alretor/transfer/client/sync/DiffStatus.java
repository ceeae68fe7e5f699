/*
 * Pairs a local source file and a remote target file, either possibly null, with one discrepancy
 * code that starts as UNKNOWN and is set afterwards through setStatus. DiffReport.generate acts on
 * ADD, DELETE and MODIFY only.
 */
package alretor.transfer.client.sync;

import alretor.transfer.client.filechooser.TFile;

public class DiffStatus {
    public static final int UNKNOWN = 0;
    public static final int ADD = 1;
    public static final int DELETE = 2;
    public static final int MODIFY = 3;
    public static final int RENAME = 4;

    private int status = UNKNOWN;

    private TFile source = null;
    private TFile target = null;

    public DiffStatus(TFile source, TFile target) {
        this.source = source;
        this.target = target;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public TFile getSource() {
        return source;
    }

    public TFile getTarget() {
        return target;
    }

}
