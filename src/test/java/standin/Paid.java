package standin;

/**
 * Test-only: makes the billing stand-in own the customization expansion pack (the SKU
 * CustomizationAddonActivity checks), so that paid behaviour can be tested.
 */
public class Paid {

    public static void expansionPack( PlayStoreStandIn store ) {
        store.ownedSkus.add( "customization_expansion_pack" );
    }
}
