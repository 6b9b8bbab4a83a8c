/*
 * Holds the game's global static state and the loaders behind it: passive skills from /ps.dat,
 * heroes from /c.dat, a lazily decoded item table from /i.dat, monsters from /m.dat, MIDI music
 * through the MMAPI, and the save record "wqjwz". Items are found by id in three tiers: the
 * passive table, a sorted cache of decoded items, then decoding a record straight from the
 * in-memory /i.dat block. Because of this, passives are found only after loadPanels and other
 * items only after loadItems. Monster tables, by contrast, live only for the length of one
 * loadMonsters call. Name lookups search the current GameScene's loaders, then its sub-scene's,
 * from last to first, and reset clears per-run state between games.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public final class SaveManager {
   /**
    * Mark set by markStartTime; elapsedSinceStart measures from it, so before the first mark it
    * counts from time 0.
    */
   private static long startTime = 0L;
   public static long playTime = 0L;
   public static int cameraMode = 0;
   /**
    * Index into soundLevels, from 0 to 3; the default 2 maps to volume 60.
    */
   public static int volumeLevel = 2;
   public static MapEntity cameraTarget = null;
   public static boolean blackScreen = false;
   public static Image numImage = null;
   public static Image numBigImage = null;
   public static Image arrowImage = null;
   public static Image meImage = null;
   public static Image inImage = null;
   public static Image rImage = null;
   public static Image oImage = null;
   public static Image tabBgCorner = null;
   public static Image listCorner = null;
   public static Image juanTop = null;
   public static Image juanMid = null;
   public static boolean isMapLoaded = false;
   public static Loader speechCursor = null;
   /**
    * Passive skills read by loadPassives; null until then or after a read error. getItem searches
    * them first.
    */
   private static Skill[] skills;
   /**
    * Items decoded so far, kept in ascending id order by addItemToCache so that getItem can
    * binary-search them.
    */
   private static Item[] itemCache;
   /**
    * itemIds[i] is searched with GraphicsUtils.binarySearch, and itemOffsets[i] is where that
    * item's record starts in itemData.
    */
   private static short[] itemIds;
   private static int[] itemOffsets;
   private static byte[] itemData;
   /**
    * Fully qualified because this package has its own Player class.
    */
   private static javax.microedition.media.Player musicPlayer;
   /**
    * Last non-negative id that playMusic accepted, or -1 before any; setVolumeLevel replays it.
    */
   public static int currentMusicId = -1;
   /**
    * Index and data of /m.dat, held only while loadMonsters runs and set to null at its end.
    */
   private static short[] monsterIds;
   private static int[] monsterOffsets;
   private static byte[] monsterData;
   /**
    * VolumeControl levels (0 to 100) for volume indices 0 to 3; index 0 means silence and stops
    * playback.
    */
   public static final int[] soundLevels = new int[]{0, 30, 60, 100};
   public static int tickCount = 0;
   /** Save format version; written first in every save record and overwritten when one is read. */
   public static int version = 1;
   /** Build id sent with the ranking upload (ActionNode). */
   public static String build = "1.0";
   /** While set, walking on the map never starts a random encounter (ServiceMenu toggles it). */
   public static boolean noEncounter = false;
   /** Enemies defeated in battle since the last reset. */
   public static int killCount = 0;
   /** Panel corner and side edge of GraphicsUtils.drawPanel (/panelcor.png, /paneledge.png). */
   public static Image cornerImage = null;
   public static Image edgeImage = null;
   /** Corner pieces of GraphicsUtils.drawFrameMainBorder and drawFrameSecondaryBorder (/framecor.png, /framecor2.png). */
   public static Image frameImage = null;
   public static Image panelImage = null;
   /** Gauge image of Player.drawStatusPanel (/bar.png). */
   public static Image barImage = null;

   /**
    * Reads /ps.dat as a signed byte count, then for each entry a type byte (9) followed by the Skill's
    * own data. A missing resource or a count of zero or less leaves skills as it was. A count byte
    * above 127 reads as negative. A read error drops the whole table to null.
    */
   public static void loadPassives() {
      InputStream resource = "".getClass().getResourceAsStream("/ps.dat");
      if (resource == null) {
         return;
      }

      DataInputStream stream = new DataInputStream(resource);

      try {
         byte count;
         if ((count = stream.readByte()) <= 0) {
            return;
         }

         skills = new Skill[count];

         for(int index = 0; index < count; ++index) {
            skills[index] = new Skill(stream.readByte());
            skills[index].load(stream);
         }
      } catch (Exception e) {
         e.printStackTrace();
         skills = null;
      } finally {
         GraphicsUtils.closeQuietly(stream);
         GraphicsUtils.closeQuietly(resource);
      }

   }

   /**
    * Returns the first frame named name in the current scene's loaders, then in its sub-scene's
    * loaders. A blank name or no current scene gives null.
    */
   public static SpriteFrame findByName(String name) {
      if (name != null && name.trim().length() != 0 && GameScene.instance != null) {
         SpriteFrame frame;
         if ((frame = findFrameInLoaders(name, GameScene.instance.loaders)) != null) {
            return frame;
         } else if (GameScene.instance.subScene != null && (frame = findFrameInLoaders(name, GameScene.instance.subScene.loaders)) != null) {
            return frame;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Scans from the last loader to the first, so the last loader holding a matching frame wins;
    * loaders whose getSprite is null are skipped.
    */
   private static SpriteFrame findFrameInLoaders(String name, Loader[] loaders) {
      if (loaders != null && name != null && name.trim().length() != 0) {
         for(int index = loaders.length - 1; index >= 0; --index) {
            Animation2 animation;
            if ((animation = loaders[index].getSprite()) != null) {
               SpriteFrame frame;
               if ((frame = animation.findFrame(name)) != null) {
                  return frame;
               }
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Uses the same search order as findByName, but matches whole animations by their own name
    * instead of frames.
    */
   public static Animation2 findEntryByName(String name) {
      if (name != null && name.trim().length() != 0 && GameScene.instance != null) {
         Animation2 animation;
         if ((animation = findAnimationInLoaders(name, GameScene.instance.loaders)) != null) {
            return animation;
         } else if (GameScene.instance.subScene != null && (animation = findAnimationInLoaders(name, GameScene.instance.subScene.loaders)) != null) {
            return animation;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Scans from the last loader to the first, like findFrameInLoaders. Every animation reached must
    * have a non-null name, because equals is called on it.
    */
   private static Animation2 findAnimationInLoaders(String name, Loader[] loaders) {
      if (name != null && name.trim().length() != 0 && loaders != null) {
         for(int index = loaders.length - 1; index >= 0; --index) {
            Animation2 animation;
            if ((animation = loaders[index].getSprite()) != null && animation.getName().equals(name)) {
               return animation;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Reads a signed count byte, then that many heroes. A missing resource or a read error gives
    * null, and so does a count above 127, which reads as negative and fails to size the array. A
    * count of 0 gives an empty array.
    */
   public static Player[] loadHeroes() {
      InputStream resource = null;
      DataInputStream stream = null;

      Player[] result;
      try {
         resource = "".getClass().getResourceAsStream("/c.dat");
         if (resource == null) {
            return null;
         }

         // The stream is assigned inside the expression so that the finally block can close it.
         byte count = (stream = new DataInputStream(resource)).readByte();
         result = readHeroes(stream, count);
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         result = null;
      } finally {
         GraphicsUtils.closeQuietly(stream);
         GraphicsUtils.closeQuietly(resource);
      }

      return result;
   }

   /**
    * An IOException leaves before Player.growthTable is cleared, so the table is cleared only
    * after every hero has loaded.
    */
   private static Player[] readHeroes(DataInputStream stream, int count) throws IOException {
      Player[] result = new Player[count];

      for(int index = 0; index < count; ++index) {
         Player entry;
         (entry = new Player()).load(stream);
         result[index] = entry;
      }

      Player.growthTable = null;
      return result;
   }

   /**
    * Keeps the entries whose isReady is true, in their order; null input gives null, and input
    * with none ready gives an empty array. Example: [A ready, B not, C ready] counts 2 and yields
    * [A, C].
    */
   public static Player[] filterReady(Player[] entries) {
      if (entries == null) {
         return null;
      } else {
         int readyCount = 0;

         int index;
         for(index = 0; index < entries.length; ++index) {
            if (entries[index].isReady()) {
               ++readyCount;
            }
         }

         Player[] result = new Player[readyCount];
         index = 0;

         for(int source = 0; source < entries.length; ++source) {
            if (entries[source].isReady()) {
               result[index] = entries[source];
               // Stops as soon as the result is full.
               if (++index >= readyCount) {
                  break;
               }
            }
         }

         return result;
      }
   }

   /**
    * Type 8 is the tag that readItem decodes into a Potion; an item of any other type, or no item,
    * gives null.
    */
   public static Potion getActiveSkill(int id) {
      Item item;
      Item match = (item = getItem(id)) != null && item.type == 8 ? item : null;
      if (match == null) {
         return null;
      } else {
         return (Potion)match;
      }
   }

   /**
    * Linear scan that returns the first non-null skill with that id.
    */
   public static Skill findPassive(int id) {
      if (skills == null) {
         return null;
      } else {
         for(int index = 0; index < skills.length; ++index) {
            Skill skill;
            if ((skill = skills[index]) != null && skill.getId() == id) {
               return skill;
            }
         }

         return null;
      }
   }

   /**
    * Lookup order is passives, then the sorted cache, then decoding from the raw item block. Each
    * decoded item is cached, so an id is parsed at most once on success. Needs loadItemIndex to
    * have run first.
    */
   public static Item getItem(int id) {
      Skill skill;
      if ((skill = findPassive(id)) != null) {
         return skill;
      } else {
         Item cached = null;
         // the cache is kept sorted by id, so a binary search finds loaded items
         if (itemCache != null) {
            int low = 0;
            int high = itemCache.length - 1;

            while(low <= high) {
               // Example: cache ids [3, 7, 12] and id 7 give low 0, high 2, middle 1, which is a
               // hit.
               int middle = (low + high) / 2;
               if (itemCache[middle].getId() == id) {
                  cached = itemCache[middle];
                  break;
               }

               if (itemCache[middle].getId() < id) {
                  low = middle + 1;
               } else {
                  high = middle - 1;
               }
            }
         }

         Item result = cached;
         if (cached == null) {
            int index;
            // A miss in both the cache and the index means the id does not exist; null is returned
            // and nothing is cached.
            if ((index = GraphicsUtils.binarySearch(itemIds, id)) < 0) {
               return null;
            }

            int offset = itemOffsets[index];
            // The stream runs from the record's offset to the end of the block; readItem consumes
            // only that one record.
            ByteArrayInputStream byteStream = new ByteArrayInputStream(itemData, offset, itemData.length - offset);
            DataInputStream dataStream = new DataInputStream(byteStream);
            Item item = readItem(dataStream);
            GraphicsUtils.closeQuietly(byteStream);
            GraphicsUtils.closeQuietly(dataStream);
            // If decoding fails, readItem gives null and addItemToCache returns the cache
            // unchanged, so the id is decoded again on the next call.
            itemCache = addItemToCache(itemCache, item);
            result = item;
         }

         return result;
      }
   }

   /**
    * Inserts item into a copy that is one slot longer, keeping ascending ids: entries with smaller
    * ids are copied, item goes next, and the rest shift by one. Example: ids [3, 9] plus 5 stop at
    * index 1 and give [3, 5, 9]. An equal id would go in front, but getItem adds only after a
    * cache miss, so it never adds a duplicate.
    */
   private static Item[] addItemToCache(Item[] cache, Item item) {
      if (item == null) {
         return cache;
      } else {
         Item[] result;
         if (cache == null) {
            result = new Item[1];
            result[0] = item;
         } else {
            result = new Item[cache.length + 1];

            int index;
            for(index = 0; index < cache.length && cache[index].getId() < item.getId(); ++index) {
               result[index] = cache[index];
            }

            result[index] = item;
            ++index;

            for(int rest = index; rest < result.length; ++rest) {
               result[rest] = cache[rest - 1];
            }
         }

         return result;
      }
   }

   /**
    * Stops, deallocates and closes the player in that order; the field is set to null only if all
    * three succeed, so a failure leaves it set.
    */
   private static void stopMusic() {
      if (musicPlayer != null) {
         try {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Starts MIDI track musicId from /midi/<id>.mid at the volume for levelIndex. A level index
    * outside 0 to 3 throws, and the exception is caught and printed, changing nothing. A missing
    * resource returns before currentMusicId is recorded. The finally block closes the stream on
    * every path.
    */
   public static void playMusic(int musicId, int loopCount, int levelIndex) {
      InputStream stream = null;

      try {
         int volume = soundLevels[levelIndex];
         // A negative id only stops playback and returns before currentMusicId is set, so the last
         // id stays remembered.
         if (musicId < 0) {
            stopMusic();
            return;
         }

         if (volume > 0) {
            // Requesting the track that is already playing restarts nothing and does not change
            // its volume.
            if (musicId != currentMusicId || musicPlayer == null) {
               if (musicPlayer != null) {
                  stopMusic();
               }

               stream = "".getClass().getResourceAsStream((new StringBuffer()).append("/midi/").append(musicId).append(".mid").toString());
               if (stream == null) {
                  return;
               }

               musicPlayer = Manager.createPlayer(stream, "audio/midi");
               musicPlayer.prefetch();
               // By the MMAPI, a loop count of -1 repeats without end.
               musicPlayer.setLoopCount(loopCount);
               ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(volume);
               musicPlayer.start();
            }
         } else {
            // At volume 0 the player stops, but the id is still recorded below, so a later
            // setVolumeLevel can start it.
            stopMusic();
         }

         currentMusicId = musicId;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         GraphicsUtils.closeQuietly(stream);
      }

   }

   /**
    * Adjusts the live player, stops it at level 0, or with no player replays currentMusicId
    * looping forever. Example: level 0 stops the music; a later level 2 calls
    * playMusic(currentMusicId, -1, 2), which restarts the track from its start at volume 60.
    */
   public static void setVolumeLevel(int levelIndex) {
      int volume = soundLevels[levelIndex];
      if (musicPlayer != null) {
         if (volume <= 0) {
            stopMusic();
            return;
         }

         ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(volume);
      } else if (musicPlayer == null) {
         playMusic(currentMusicId, -1, levelIndex);
      }

   }

   /**
    * Layout of /i.dat: an int count, count pairs of short id and int offset, an int byte length,
    * then the item data block. A missing resource or a count of 0 or less leaves the tables as
    * they were.
    */
   public static void loadItemIndex() {
      InputStream resource = "".getClass().getResourceAsStream("/i.dat");
      if (resource == null) {
         return;
      }

      DataInputStream stream = new DataInputStream(resource);

      try {
         int count;
         if ((count = stream.readInt()) <= 0) {
            return;
         }

         itemIds = new short[count];
         itemOffsets = new int[count];

         for(int index = 0; index < count; ++index) {
            itemIds[index] = stream.readShort();
            itemOffsets[index] = stream.readInt();
         }

         itemData = new byte[stream.readInt()];
         stream.readFully(itemData);
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         GraphicsUtils.closeQuietly(resource);
         GraphicsUtils.closeQuietly(stream);
      }

   }

   /**
    * Reads all of /m.dat on every call, in the /i.dat layout but with a short count, then builds
    * fighters for the requested ids. Null or empty ids give null, and so does a call where no
    * fighter loads.
    */
   public static Fighter[] loadMonsters(int[] ids) {
      if (ids != null && ids.length > 0) {
         InputStream resource = null;
         DataInputStream stream = null;

         try {
            resource = "".getClass().getResourceAsStream("/m.dat");
            if (resource != null) {
               short count = (stream = new DataInputStream(resource)).readShort();
               monsterIds = new short[count];
               monsterOffsets = new int[count];

               for(int index = 0; index < count; ++index) {
                  monsterIds[index] = stream.readShort();
                  monsterOffsets[index] = stream.readInt();
               }

               monsterData = new byte[stream.readInt()];
               stream.readFully(monsterData);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            GraphicsUtils.closeQuietly(resource);
            GraphicsUtils.closeQuietly(stream);
         }

         Vector entries = new Vector();

         // Each requested id, in order, decodes every index entry with that id into a new Fighter.
         // Example: ids {4, 4, 9}, with one entry for 4 and none for 9, give two separate
         // fighters.
         for(int idIndex = 0; idIndex < ids.length; ++idIndex) {
            for(int entryIndex = 0; entryIndex < monsterIds.length; ++entryIndex) {
               if (monsterIds[entryIndex] == ids[idIndex]) {
                  ByteArrayInputStream byteStream = new ByteArrayInputStream(monsterData, monsterOffsets[entryIndex], monsterData.length - monsterOffsets[entryIndex]);
                  DataInputStream dataStream = new DataInputStream(byteStream);
                  Fighter fighter = new Fighter();

                  try {
                     fighter.load(dataStream);
                     entries.addElement(fighter);
                  } catch (Exception e) {
                     // A fighter that fails to load is left out, and the rest still load.
                     e.printStackTrace();
                  } finally {
                     GraphicsUtils.closeQuietly(byteStream);
                     GraphicsUtils.closeQuietly(dataStream);
                  }
               }
            }
         }

         // The tables are freed so that they do not stay in memory between calls.
         monsterData = null;
         monsterIds = null;
         monsterOffsets = null;
         if (entries.size() == 0) {
            return null;
         } else {
            Fighter[] result = new Fighter[entries.size()];

            for(int index = 0; index < result.length; ++index) {
               result[index] = (Fighter)entries.elementAt(index);
            }

            return result;
         }
      } else {
         return null;
      }
   }

   /**
    * Does nothing for a null scene or while saveDisabled is set; prepareSave runs before the data
    * is serialized.
    */
   public static void saveGame(GameState scene) {
      if (scene != null) {
         if (!scene.saveDisabled) {
            scene.prepareSave();
            GraphicsUtils.saveRecord("wqjwz", scene.getSaveData().serialize());
         }

      }
   }

   /**
    * Returns null when no "wqjwz" record exists; otherwise returns whatever SaveData.read builds
    * from its bytes.
    */
   public static SaveData loadSavedGame() {
      byte[] data;
      if ((data = GraphicsUtils.loadRecord("wqjwz")) == null) {
         return null;
      } else {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream dataStream = new DataInputStream(byteStream);
         SaveData saveData = SaveData.read(dataStream);
         GraphicsUtils.closeQuietly(byteStream);
         GraphicsUtils.closeQuietly(dataStream);
         return saveData;
      }
   }

   /**
    * Cases 0 to 3 match the soundLevels indices; any other level returns an untranslated text such
    * as "error:5".
    */
   public static String getVolumeName(int level) {
      switch(level) {
      case 0:
         return Localizer.translate("关");
      case 1:
         return Localizer.translate("小");
      case 2:
         return Localizer.translate("中");
      case 3:
         return Localizer.translate("大");
      default:
         return (new StringBuffer()).append("error:").append(level).toString();
      }
   }

   private static Item readItem(DataInputStream stream) {
      if (stream == null) {
         return null;
      } else {
         Item item = null;

         try {
            byte itemType;
            // Tag byte 1 gives LevelOption, 2 to 4 Accessory (keeping the tag), 5 Armor, 6
            // BagItem, 7 BookData, 8 Potion and 10 Gem.
            switch(itemType = stream.readByte()) {
            case 1:
               item = new LevelOption(itemType);
               break;
            case 2:
            case 3:
            case 4:
               item = new Accessory(itemType);
               break;
            case 5:
               item = new Armor(itemType);
               break;
            case 6:
               item = new BagItem(itemType);
               break;
            case 7:
               item = new BookData(itemType);
               break;
            case 8:
               item = new Potion(itemType);
               break;
            case 10:
               item = new Gem(itemType);
               break;
            default:
               (new StringBuffer()).append("未知物品类型:").append(itemType).toString();
            }

            // an unknown type leaves item null; the resulting exception is caught below
            item.load(stream);
         } catch (Exception e) {
            e.printStackTrace();
            item = null;
         }

         return item;
      }
   }

   /**
    * Returns exactly what getItem returns for id.
    */
   public static Item getItemOrNull(int id) {
      Item item;
      if ((item = getItem(id)) == null) {
         return null;
      } else {
         return item;
      }
   }

   public static void markStartTime() {
      startTime = System.currentTimeMillis();
   }

   /**
    * Milliseconds since the last markStartTime.
    */
   public static long elapsedSinceStart() {
      return System.currentTimeMillis() - startTime;
   }

   /**
    * Loads the panel art that GraphicsUtils' frame painters read, then the passive skill table
    * (/ps.dat).
    */
   public static void loadPanels() {
      cornerImage = GraphicsUtils.loadImage("/panelcor.png");
      edgeImage = GraphicsUtils.loadImage("/paneledge.png");
      frameImage = GraphicsUtils.loadImage("/framecor.png");
      panelImage = GraphicsUtils.loadImage("/framecor2.png");
      barImage = GraphicsUtils.loadImage("/bar.png");
      loadPassives();
   }

   /**
    * Loads the item index (/i.dat), which every getItem needs.
    */
   public static void loadItems() {
      loadItemIndex();
   }

   /**
    * Clears the per-run state before a new game or a loaded one: the clock mark, the camera mode
    * and target, the black-screen flag, the encounter switch, the kill count, the item cache (so
    * items are decoded afresh for the new heroes) and the music. The total play time is kept;
    * callers set it themselves.
    */
   public static void reset() {
      markStartTime();
      cameraMode = 0;
      cameraTarget = null;
      blackScreen = false;
      noEncounter = false;
      killCount = 0;
      itemCache = null;
      // A negative id only stops the player and leaves currentMusicId as it was.
      playMusic(-1, 0, volumeLevel);
   }
}
