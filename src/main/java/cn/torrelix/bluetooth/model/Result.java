/*
 * An immutable answer to a JS call, read through its getters.
 */
package cn.torrelix.bluetooth.model;

/** What a JS method answers: the flag tells success, msg says what happened, data carries any value. */
public class Result {
    private final boolean flag;
    private final String msg;
    private final Object data;

    /**
     * For answers with nothing to carry, data is null.
     */
    public Result(boolean flag, String msg) {
        this(flag, msg, null);
    }

    public Result(boolean flag, String msg, Object data) {
        this.flag = flag;
        this.msg = msg;
        this.data = data;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
