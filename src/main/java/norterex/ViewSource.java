package norterex;

/** Makes views. */
interface ViewSource {
    View create();
}
