// Stand-in for the school data service (DSA): a fault a service answers with (<Fault> Source/Code/Message/Detail, inner faults after it).
package standin;

/** Thrown by a service; the gateway writes it as the reply's Fault chain. */
public final class DsaFault extends Exception {
    private static final long serialVersionUID = 1L;
    public final String code;
    public String source = "DSA";
    public String detail = "";
    public DsaFault inner;

    public DsaFault(String code, String message) {
        super(message);
        this.code = code;
    }

    public DsaFault source(String s) {
        source = s;
        return this;
    }

    public DsaFault detail(String d) {
        detail = d;
        return this;
    }

    /** Adds the next inner fault (written as the following sibling <Fault>). */
    public DsaFault inner(DsaFault f) {
        inner = f;
        return this;
    }

    /** "500": a service error. */
    public static DsaFault service(String message) {
        return new DsaFault("500", message);
    }

    /** "400": the request lacks something or is not XML. */
    public static DsaFault bad(String message) {
        return new DsaFault("400", message);
    }

    /** The database's unique-key violation, as the real services pass it on. */
    public static DsaFault duplicate(String constraint, String key) {
        String msg = "duplicate key value violates unique constraint \"" + constraint + "\"";
        return service("ERROR: " + msg).detail("Key " + key + " already exists.")
                .inner(new DsaFault("23505", msg).source("PostgreSQL").detail("Key " + key + " already exists."));
    }

    /** "500" User doesn't exist: the caller has no user in the contract (e.g. not a parent there). */
    public static DsaFault noUser() {
        return service("User doesn't exist");
    }
}
