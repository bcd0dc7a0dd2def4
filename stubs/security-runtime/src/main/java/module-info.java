/** Stub written for this project: the certificate store of the G5 security runtime. */
module com.e1c.g5rt.appliedobjects.security.runtime {
    exports com.e1c.g5rt.appliedobjects.security.runtime;
}
