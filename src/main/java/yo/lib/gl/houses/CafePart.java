/*
 * Groups the cafe house with two sets of two chairs and a table, all at distance 245, the same
 * distance as the house.
 */
package yo.lib.gl.houses;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class CafePart extends LandscapePart {
    public CafeHousePart cafe = new CafeHousePart("cafe", 245.0f);

    public CafePart() {
        super(null);

        add(cafe);
        // The cafe takes this part's visibility as it stands during construction.
        cafe.setVisible(isVisible());

        add(new StaticObjectPart("cafeChair1", 245.0f));
        add(new StaticObjectPart("cafeChair2", 245.0f));
        add(new StaticObjectPart("cafeTable1", 245.0f));

        add(new StaticObjectPart("cafeChair3", 245.0f));
        add(new StaticObjectPart("cafeChair4", 245.0f));
        add(new StaticObjectPart("cafeTable2", 245.0f));
    }
}
