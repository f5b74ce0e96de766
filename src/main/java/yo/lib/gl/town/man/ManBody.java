package yo.lib.gl.town.man;

import yo.lib.gl.town.CreatureBody;

/**
 * Skeleton of a man.
 */
public class ManBody extends CreatureBody {
}
