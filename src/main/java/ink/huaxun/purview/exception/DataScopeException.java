/*
 * A checked exception raised when the data permission rewrite refuses a query or cannot parse it.
 */
package ink.huaxun.purview.exception;

/**
 * 用于数据权限拦截过程中发生的异常处理
 */
public class DataScopeException extends Exception {
    /**
     * 异常信息
     */
    private final String message;

    public DataScopeException(final String message) {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
