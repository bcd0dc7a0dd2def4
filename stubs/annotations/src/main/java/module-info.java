/** Stub written for this project: the annotations module that the ECS runtime requires. */
module com.e1c.annotations {
    exports com.e1c.annotations;
}
