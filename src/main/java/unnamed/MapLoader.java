/*
 * Builds a level from packed resources. The constructor binds attribute names to ids, reads every
 * tile set from "/set", and then reads a map file. The map's records become tiled layers in the
 * shared LayerManager, or groups of linear path segments in waypoints. Map coordinates are scaled
 * by a factor taken from the "arvre" tile set. updateScroll then moves the layer named
 * "background" more slowly than the view and reports whether the view reached the right end.
 */
package unnamed;

import branotec.BranoTec;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class MapLoader {

    public LayerManager layerManager;
    private TiledLayer background;
    private Hashtable tileSets,
     attributeIds;
    public Vector waypoints;
    private int screenWidth = BranoTec.getScreenManager().getWidth(),
     scrollRange;
    /**
     * Farthest right and bottom pixel edges over all tile layers read; they only grow, also across
     * setMap calls.
     */
    public int mapWidth,
     mapHeight;
    public boolean scrollable;

    /**
     * Order matters: loadMap looks up attribute ids and the "arvre" tile set, so both tables must
     * be filled first.
     */
    public MapLoader(LayerManager ly, String s, String[] names, int[] attributes) {
        layerManager = ly;
        bindAttributes(names, attributes);
        loadTileSets();
        loadMap(s);
        System.gc();
    }

    // 16.16 fixed-point division
    private static int divFixed(int a, int b) {
        // Shifting a up 32 bits before dividing keeps 16 extra fraction bits, and the shift right
        // returns to 16.16. For 2.0 over 4.0, 131072 and 262144 give 32768, which is 0.5.
        return (int) (((long) a << 32) / b >> 16);
    }

    public final void updateScroll(View v) {
        int tempX = v.getViewX();
        // Subtracts viewX / mapWidth, taken as a 16.16 ratio and multiplied by scrollRange, from
        // viewX. Example: mapWidth 480, a 360-wide background on a 240-wide screen (scrollRange
        // 120) and viewX 240 give a ratio of 0.5, 60 subtracted, and the background at x 180.
        tempX -= (int) ((long) (int) (((long) tempX << 32) / mapWidth >> 16) * scrollRange >> 16);
        int tempY = background.getY();
        background.setPosition(tempX, tempY);
        // True once viewX reaches mapWidth minus screenWidth; with 480 and 240 that is a viewX of
        // 240 or more.
        scrollable = ((mapWidth - screenWidth - 1) < v.getViewX());
    }

    /**
     * Reads another map into the same LayerManager without removing earlier layers. waypoints is
     * replaced, mapWidth and mapHeight only grow, and background changes only if the new map has a
     * layer of that name.
     */
    public final void setMap(String s) {
        loadMap(s);
        System.gc();
    }

    private void bindAttributes(String[] names, int[] attributes) {
        attributeIds = new Hashtable();
        // When the lengths differ the table stays empty, so every attribute lookup in loadMap
        // gives null and no point gets an obstacle id. A repeated name keeps the last id.
        if (names.length != attributes.length) {
            return;
        }
        for (int i = 0; i < names.length; ++i) {
            attributeIds.put(names[i], new Integer(attributes[i]));
        }
    }

    /**
     * "/set" holds an int count, then for each tile set a UTF name, a frame width, a frame height,
     * a byte length and that many bytes of encoded image. An IOException ends reading and keeps
     * the sets read so far.
     */
    private void loadTileSets() {
        try {
            tileSets = new Hashtable();
            DataInputStream dis = new DataInputStream(ImageLoader.openResource("/set"));
            int size = dis.readInt();

            while (size > 0) {
                String nome = dis.readUTF();
                int largura = dis.readInt();
                int altura = dis.readInt();
                byte[] dados = new byte[dis.readInt()];
                dis.readFully(dados);
                Image imagem = Image.createImage(dados, 0, dados.length);
                SpriteData layer = new SpriteData(imagem, largura, altura);
                tileSets.put(nome, layer);
                size--;
                System.gc();
            }
            dis.close();
        } catch (IOException ioexc) {
        }
    }

    private void loadMap(String s) {
        Hashtable paths = new Hashtable();
        // Needs a tile set named "arvre", whose frame width sets the scale. 11534336 is 176 in
        // 16.16, so mapZoom is 176 over that width; a width of 16 gives 11.0.
        int mapZoom = ((SpriteData) tileSets.get("arvre")).frameWidth;
        mapZoom = divFixed(11534336, mapZoom << 16);
        try {
            waypoints = new Vector();
            DataInputStream dis = new DataInputStream(ImageLoader.openResource(s));
            // Each record has a UTF name, an int x and y, a visibility flag and a type byte: 1 for
            // a tile layer, 2 for a path group. Any other type byte reads nothing more.
            int size = dis.readInt();

            while (size > 0) {
                String name = dis.readUTF();
                int posX = dis.readInt();
                posX = posX << 16;
                posX = divFixed(posX, mapZoom);
                // Divides the raw x by mapZoom and rounds half up. With a zoom of 11.0, a raw 352
                // gives 32 and a raw 358 (32.55) gives 33.
                posX = posX + 32768 >> 16;
                int posY = dis.readInt();
                posY = posY << 16;
                posY = divFixed(posY, mapZoom);
                posY = posY + 32768 >> 16;
                boolean visible = dis.readBoolean();

                switch (dis.readByte()) {
                    case 1:
                        String tile = dis.readUTF();
                        int mapWidth = dis.readInt();
                        int mapHeight = dis.readInt();
                        int amount = mapWidth * mapHeight;
                        SpriteData tileAtlas = (SpriteData) tileSets.get(tile);
                        TiledLayer layer = new TiledLayer(mapWidth, mapHeight, tileAtlas.image, tileAtlas.frameWidth, tileAtlas.frameHeight);
                        layer.setPosition(posX, posY);
                        layer.setVisible(visible);

                        for (int i = 0; i < amount; i++) {
                            int x = i % mapWidth;
                            int y = i / mapWidth;
                            int idTile = dis.readInt();
                            layer.setCell(x, y, idTile);
                        }

                        this.mapWidth = Math.max(layer.getWidth() + layer.getX(), this.mapWidth);
                        this.mapHeight = Math.max(layer.getHeight() + layer.getY(), this.mapHeight);
                        if (name.equals("background")) {
                            background = layer;
                            scrollRange = layer.getWidth() - screenWidth;
                        }

                        // LayerManager index 0 is drawn on top, so layers whose names start with
                        // "parede" go in front of everything. Others go in at index 1, just under
                        // the current front layer.
                        if (name.startsWith("parede")) {
                            layerManager.insert(layer, 0);
                        } else {
                            layerManager.insert(layer, 1);
                        }
                        break;
                    case 2:
                        int numPoints = dis.readInt();
                        int lastWay = 0;
                        // Path records with the same name share one SequencePath. A repeated name
                        // grows children by numPoints, so the new record's points go after the
                        // existing count.
                        SequencePath paths_group = (SequencePath) paths.get(name);

                        // A name seen for the first time starts a group sized for this record. A
                        // group first created as a ':' target of an earlier point is found here
                        // and grown.
                        if (paths_group == null) {
                            paths_group = new SequencePath(numPoints);
                            paths.put(name, paths_group);
                        } else {
                            Navigable[] grown = new Navigable[paths_group.count + numPoints];
                            System.arraycopy(paths_group.children, 0, grown, 0, paths_group.count);
                            paths_group.children = grown;
                        }

                        // The start point is scaled like the record position and then offset by
                        // it, so path points are relative to the record's x and y.
                        int initX = dis.readInt();
                        initX = initX << 16;
                        initX = divFixed(initX, mapZoom);
                        initX = initX + 32768 >> 16;
                        initX = initX + posX;
                        int initY = dis.readInt();
                        initY = initY << 16;
                        initY = divFixed(initY, mapZoom);
                        initY = initY + 32768 >> 16;
                        initY = initY + posY;

                        for (int j = 0; j < numPoints; j++) {
                            int endX = dis.readInt();
                            endX = endX << 16;
                            endX = divFixed(endX, mapZoom);
                            endX = endX + 32768 >> 16;
                            endX = endX + posX;
                            int endY = dis.readInt();
                            endY = endY << 16;
                            endY = divFixed(endY, mapZoom);
                            endY = endY + 32768 >> 16;
                            endY = endY + posY;
                            String attribute = "";
                            boolean hasAttribute = dis.readBoolean();
                            SequencePath targetPath = null;

                            if (hasAttribute) {
                                attribute = dis.readUTF();
                            }

                            // An attribute "a:b" sets this segment's next to the group named b,
                            // and only "a" is looked up as the id. If b has not been read yet, it
                            // is created empty so a later record can fill it. The split is at the
                            // last colon, so "a:b:c" targets c with the attribute "a:b".
                            if (attribute.lastIndexOf(':') > -1) {
                                String pathName = attribute.substring(attribute.lastIndexOf(':') + 1);
                                targetPath = (SequencePath) paths.get(pathName);

                                if (targetPath == null) {
                                    targetPath = new SequencePath(0);
                                    paths.put(pathName, targetPath);
                                }

                                attribute = attribute.substring(0, attribute.lastIndexOf(':'));
                            }

                            Integer currentId = (Integer) attributeIds.get(attribute);
                            int steps = 4;

                            // The previous point's attribute id can override the default of 4 steps
                            // once, and is then cleared.
                            switch (lastWay) {
                                case 5:
                                    steps = 2;
                                    lastWay = 0;
                                    break;
                                case 8:
                                    steps = 1;
                                    lastWay = 0;
                                    break;
                                case 14:
                                    steps = 3;
                                    lastWay = 0;
                                    break;
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                    steps = 2;
                                    lastWay = 0;
                                    break;
                                default:
                                    break;
                            }

                            // The current id then sets steps outright, replacing any override. Ids
                            // 6, 7 and 22 to 27 give 3, ids 9 to 13 give 2, and id 8 gives 6, or 2
                            // straight after a point with id 13. Example: after id 5, a point with
                            // id 6 gets 3 and a point with no id gets 2.
                            switch ((currentId != null) ? currentId.intValue() : -1) {
                                case 6:
                                case 7:
                                    steps = 3;
                                    break;
                                case 8:
                                    if (lastWay == 13) {
                                        steps = 2;
                                        lastWay = 0;
                                    } else {
                                        steps = 6;
                                    }
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                    steps = 2;
                                    break;
                                case 13:
                                    steps = 2;
                                    break;
                                case 22:
                                case 23:
                                case 24:
                                    steps = 3;
                                    break;
                                case 25:
                                case 26:
                                case 27:
                                    steps = 3;
                                    break;
                                default:
                                    break;
                            }

                            LinearPath ln = new LinearPath(initX, initY, endX, endY, steps);
                            ln.next = targetPath;
                            // lastWay changes only when this point has an id. So 13, and any other
                            // id the first switch does not clear, carries across points without
                            // one.
                            if (currentId != null) {
                                lastWay = currentId.intValue();
                                ln.obstacleId = lastWay;
                            }

                            paths_group.children[paths_group.count++] = ln;
                            initX = endX;
                            initY = endY;
                        }

                        // A group is added once per record, so a name used by several records
                        // appears in waypoints that many times. Groups made only as colon targets
                        // are not added here.
                        waypoints.addElement(paths_group);
                }

                --size;
            }

            // An IOException anywhere above ends the load silently, keeping whatever layers and
            // paths were already read.
            dis.close();
        } catch (IOException ioexc) {
        }
    }
}
