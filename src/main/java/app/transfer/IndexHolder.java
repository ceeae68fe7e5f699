/*
 * Serializable holder for one int index, which reads as -1 until setIndex is called.
 */
package app.transfer;

import java.io.Serializable;

public class IndexHolder implements Serializable {
    private int index = -1;
    public void setIndex(int index){
        this.index = index;
    }
    public int getIndex(){
        return this.index;
    }
}
