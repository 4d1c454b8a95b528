/*
 * Holds the product name as a fixed string; it cannot be instantiated.
 */
package norterex;

/** The product's name. */
final class Brand {
    private Brand() {
    }

    static String getProductName() {
        return "Norterex";
    }
}
