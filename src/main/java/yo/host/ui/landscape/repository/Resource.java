/*
 * Holds a load status, one of OK, LOADING or ERROR, together with either result data or an error
 * message. Instances come only from the three factories, because the constructor is private.
 * Callers test the state with isLoading, isError and isSuccess, and read the result with getData.
 */
package yo.host.ui.landscape.repository;

public final class Resource<D> {
    /**
     * Loading and error resources carry no data, so getData returns null for them.
     */
    public static Resource loading() {
        return new Resource<>(LOADING, null, null);
    }

    public static Resource error(String message) {
        return new Resource<>(ERROR, null, message);
    }

    public static <D2> Resource success(D2 data) {
        return new Resource<>(OK, data, null);
    }

    static final int OK = 0;
    static final int LOADING = 1;
    static final int ERROR = 2;
    /**
     * The -1 initial value is always overwritten, because each factory passes one of the three
     * codes.
     */
    private int status = -1;
    private D data;
    private String message;

    private Resource(int status, D data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public D getData() {
        return data;
    }

    public boolean isLoading() {
        return status == LOADING;
    }

    public boolean isError() {
        return status == ERROR;
    }

    public boolean isSuccess() {
        return this.status == OK;
    }
}
