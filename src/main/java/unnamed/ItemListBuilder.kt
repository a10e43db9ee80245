package unnamed

/** The live screen's category list while it is built (buildCategoryList), then as shown. */
class ItemListBuilder : ArrayList<ZapperChannel>()
