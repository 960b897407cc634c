package brimedor;

public class CallerInfo {
    /**
     * The name of the method that called the Logger method which calls this.
     */
    public static String getCallerMethodName() {
        // [0] is this method, [1] the Logger method, [2] its caller.
        return new Throwable().getStackTrace()[2].getMethodName();
    }
}
