package cn.norvemex.purchase.network.entity;

/**
 * A failure reported by the server: the envelope's code and msg.
 */
public abstract class MamaHaoServerError {

    private final int code;
    private final String msg;

    protected MamaHaoServerError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
