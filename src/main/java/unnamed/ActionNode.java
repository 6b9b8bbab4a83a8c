/*
 * Holds one node of an event script tree that is read from a binary stream and then stepped once
 * per frame. read builds the tree from a leading type byte, storing each type's operands in the
 * shared generic int fields, the string fields, target or children. update(key) then acts on
 * actionType, keeping its own step in progress and setting done to 1 when finished. Container
 * types drive their children: advance runs them one after another, updateChildren runs all of them
 * together, updateBranch picks the child of type 19 or 20, and updateMenu lets the player choose.
 * The static gameState and GameState.current must be set before update runs, because most branches
 * read or change them.
 */
package unnamed;

import game.GameScreen;
import game.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ActionNode {

   /**
    * Type code set once by the constructor; it selects both the operand layout read from the
    * stream and the behaviour of update.
    */
   public int actionType;
   /**
    * Per-type object. Depending on the type it holds the open dialog, the entity being moved,
    * animated or shown, or for type 40 the int[] of item ids offered by the shop.
    */
   private Object target;
   /**
    * Generic operand slot; together with flag, mode, extra, count, targetId, kind and slot its
    * meaning depends on actionType. Several update branches also reuse it as working storage, for
    * example as the camera goal or a branch result.
    */
   private int amount;
   private int flag;
   public int mode;
   private int extra;
   public int count;
   public int targetId;
   public int kind;
   public int slot;
   /**
    * Per-node step counter; 0 means the first frame of update has not run yet, and most branches
    * do their setup only while it is 0.
    */
   private int progress;
   /**
    * Sub-actions. Null or empty means there is nothing to run, which every container treats as
    * already finished.
    */
   private ActionNode[] children;
   /**
    * Position of the next child that advance will step; it only grows, so a sequence is never
    * replayed.
    */
   private int childIndex;
   public String name;
   public String text;
   /**
    * Completion state: 2 from the constructor means running and 1 means finished; isDone tests
    * only for 1.
    */
   private int done;
   /**
    * Set by read so that root() and type 28 can climb the tree; collectTypeOneChildren clears it
    * on the nodes it hands out.
    */
   private ActionNode parent;
   /**
    * Object id that type 38 uses to look up the object giving a reward; -1 until a caller sets it.
    */
   public static int scriptObjectId = -1;
   /**
    * Shared game state used by every update branch; it must be assigned before any node is
    * updated.
    */
   public static GameState gameState = null;
   /**
    * The menus in update compare getSelectedText with a fresh Localizer.get of the same key, so
    * the keys in these arrays and in update must stay identical.
    */
   private static String[] saveOptions = new String[]{Localizer.get("存档"), Localizer.get("返回")};
   private static String[] achievementOptions = new String[]{Localizer.get("上传成就"), Localizer.get("返回")};
   private static String[] rankOptions = new String[]{Localizer.get("参与竞争"), Localizer.get("返回")};
   private static String[] shopOptions = new String[]{Localizer.get("购买"), Localizer.get("卖出"), Localizer.get("离开")};


   /**
    * Sets every operand to -1 so update can tell an operand that was never read, for example
    * targetId != -1 in type 14, from one that was read. done starts at 2, meaning not finished.
    */
   private ActionNode(int actionType) {
      this.actionType = -1;
      this.target = null;
      this.amount = -1;
      this.flag = -1;
      this.mode = -1;
      this.extra = -1;
      this.count = -1;
      this.targetId = -1;
      this.kind = -1;
      this.slot = -1;
      this.progress = 0;
      this.children = null;
      this.childIndex = 0;
      this.name = null;
      this.text = null;
      this.done = 2;
      this.parent = null;
      this.actionType = actionType;
   }

   // Reads one action node, with its children, from a script stream.
   public static ActionNode read(DataInputStream stream, ActionNode parent) {
      // A null stream yields a null node, which advance later skips.
      if(stream == null) {
         return null;
      } else {
         try {
            ActionNode node = null;
            // The first byte is the type code. Each case reads its operands in a fixed order, so
            // that order must match the writer exactly, or every byte after it is misread.
            switch(stream.readByte()) {
            case 1:
               node = new ActionNode(1);
               node.name = stream.readUTF();
               // toUnsigned keeps entity ids from 128 to 255 positive.
               node.targetId = GraphicsUtils.toUnsigned(stream.readByte());
               node.count = stream.readByte();
               // Bit 1 of count means the stream carries an explicit speaker name and bit 2 an
               // explicit portrait kind; when a bit is clear, update fills the value from the
               // speaking entity instead.
               if((node.count & 1) != 0) {
                  node.text = stream.readUTF();
               }

               if((node.count & 2) != 0) {
                  node.kind = stream.readByte();
               }

               // slot carries dialog options, where update checks bit 8 to choose the portrait
               // copy, and mode is the portrait part index.
               node.slot = stream.readByte();
               node.mode = stream.readByte();
               break;
            case 2:
               node = new ActionNode(2);
               byte optionCount;
               // A zero or negative option count leaves children null, so updateMenu finishes on
               // its first frame without showing a menu.
               if((optionCount = stream.readByte()) > 0) {
                  node.children = new ActionNode[optionCount];

                  for(int index = 0; index < node.children.length; ++index) {
                     node.children[index] = read(stream, node);
                  }
               }
               break;
            case 3:
               node = new ActionNode(3);
               node.name = stream.readUTF();
               short entryCount;
               // Type 3 stores its children but update finishes it at once, so they are only data.
               if((entryCount = stream.readShort()) > 0) {
                  node.children = new ActionNode[entryCount];

                  for(int index = 0; index < node.children.length; ++index) {
                     node.children[index] = read(stream, node);
                  }
               }
               break;
            case 4:
               node = new ActionNode(4);
               int stepCount;
               // Sequence node; the count is a full int here, while other containers use a byte or
               // a short.
               if((stepCount = stream.readInt()) > 0) {
                  node.children = new ActionNode[stepCount];

                  for(int index = 0; index < node.children.length; ++index) {
                     node.children[index] = read(stream, node);
                  }
               }
               break;
            case 5:
               node = new ActionNode(5);
               node.count = stream.readShort();
               node.kind = stream.readByte();
               node.amount = stream.readShort();
               node.slot = stream.readByte();
               node.targetId = stream.readShort();
               break;
            case 6:
               // The operands are read into locals before the node is built; the read order still
               // decides which byte lands in which field.
               byte stopKind = stream.readByte();
               byte stopSlot = stream.readByte();
               node = new ActionNode(6);
               node.kind = stopKind;
               node.slot = stopSlot;
               break;
            case 7:
               node = new ActionNode(7);
               node.kind = stream.readByte();
               node.count = stream.readByte();
               node.amount = stream.readInt();
               node.flag = stream.readInt();
               node.targetId = stream.readShort();
               node.slot = stream.readByte();
               break;
            case 8:
               byte focusKind = stream.readByte();
               node = new ActionNode(8);
               node.kind = focusKind;
               break;
            case 9:
               node = new ActionNode(9);
               node.amount = stream.readShort();
               // A flag of 0 means the destination is given as tile coordinates in mode and extra;
               // any other flag means it is an object id in count, read as one byte widened by
               // toUnsignedShort.
               if((node.flag = stream.readByte()) == 0) {
                  node.mode = stream.readShort();
                  node.extra = stream.readShort();
               } else {
                  node.count = GraphicsUtils.toUnsignedShort(stream.readByte());
               }
               break;
            case 10:
               node = new ActionNode(10);
               node.count = stream.readShort();
               node.targetId = stream.readShort();
               node.kind = stream.readByte();
               node.extra = stream.readShort();
               // Booleans are stored as 1 or 0: amount decides whether the animation loops and
               // flag, when 1, keeps update from restoring the action in extra afterwards.
               node.amount = stream.readBoolean()?1:0;
               node.flag = stream.readBoolean()?1:0;
               short animChildCount;
               if((animChildCount = stream.readShort()) > 0) {
                  node.children = new ActionNode[animChildCount];

                  for(int index = 0; index < node.children.length; ++index) {
                     node.children[index] = read(stream, node);
                  }
               }
               break;
            case 12:
               node = new ActionNode(12);
               node.kind = GraphicsUtils.toUnsigned(stream.readByte());
               node.slot = stream.readByte();
               node.amount = stream.readByte();
               break;
            case 14:
               node = new ActionNode(14);
               node.count = stream.readShort();
               node.kind = stream.readByte();
               node.targetId = stream.readShort();
               node.extra = stream.readShort();
               node.slot = stream.readByte();
               node.mode = stream.readByte();
               // Only mode 1 carries a movement range, so amount and flag stay -1 for the other
               // modes.
               if(node.mode == 1) {
                  node.amount = stream.readShort();
                  node.flag = stream.readShort();
               }

               // An empty name tells update to keep the object's current resource.
               node.name = stream.readUTF();
               break;
            case 15:
               node = new ActionNode(15);
               node.count = stream.readShort();
               node.kind = stream.readByte();
               node.targetId = stream.readShort();
               node.slot = stream.readByte();
               break;
            case 16:
               node = new ActionNode(16);
               node.kind = stream.readByte();
               // Kind 0 compares a game variable whose index is in slot; kind 1 compares stat slot
               // of the player with id count. Any other kind reads no extra bytes here.
               switch(node.kind) {
               case 0:
                  node.slot = GraphicsUtils.toUnsigned(stream.readByte());
                  break;
               case 1:
                  node.count = stream.readShort();
                  node.slot = GraphicsUtils.toUnsigned(stream.readByte());
               }

               // mode is the comparison and amount the threshold; the children run only when the
               // test passes.
               node.mode = stream.readByte();
               node.amount = stream.readShort();
               node.children = readChildren(stream, node);
               break;
            case 17:
               node = new ActionNode(17);
               short parallelCount;
               // Here a count of 0 still creates an empty array rather than null; updateChildren
               // treats both as finished.
               if((parallelCount = stream.readShort()) >= 0) {
                  node.children = new ActionNode[parallelCount];

                  for(int index = 0; index < node.children.length; ++index) {
                     node.children[index] = read(stream, node);
                  }
               }
               break;
            case 18:
               node = new ActionNode(18);
               short sequenceCount;
               // Sequence container whose children advance runs one after another.
               if((sequenceCount = stream.readShort()) >= 0) {
                  node.children = new ActionNode[sequenceCount];

                  for(int index = 0; index < node.children.length; ++index) {
                     node.children[index] = read(stream, node);
                  }
               }
               break;
            case 19:
               node = new ActionNode(19);
               // Type 19 and type 20 are the true and false arms picked by updateBranch.
               node.children = readChildren(stream, node);
               break;
            case 20:
               node = new ActionNode(20);
               node.children = readChildren(stream, node);
               break;
            // An unknown type code returns null before the parent is set, so that child slot stays
            // null.
            default:
               return null;
            case 24:
               node = new ActionNode(24);
               break;
            case 25:
               node = new ActionNode(25);
               node.kind = stream.readByte();
               int choiceCount;
               // The child count is read unsigned, so up to 255 children are allowed.
               if((choiceCount = GraphicsUtils.toUnsigned(stream.readByte())) > 0) {
                  node.children = new ActionNode[choiceCount];

                  for(int index = 0; index < node.children.length; ++index) {
                     node.children[index] = read(stream, node);
                  }
               }
               break;
            case 26:
               node = new ActionNode(26);
               node.name = stream.readUTF();
               node.kind = stream.readByte();
               break;
            case 27:
               node = new ActionNode(27);
               node.children = readChildren(stream, node);
               break;
            case 28:
               node = new ActionNode(28);
               break;
            case 31:
               node = new ActionNode(31);
               node.count = stream.readShort();
               node.targetId = stream.readShort();
               node.amount = stream.readShort();
               node.flag = stream.readShort();
               node.kind = stream.readByte();
               node.slot = stream.readByte();
               node.mode = stream.readByte();
               node.extra = stream.readByte();
               node.children = readChildren(stream, node);
               break;
            case 32:
               node = new ActionNode(32);
               node.count = stream.readShort();
               node.targetId = stream.readShort();
               node.amount = stream.readShort();
               node.kind = stream.readByte();
               node.slot = stream.readByte();
               break;
            case 34:
               byte effectKind = stream.readByte();
               byte effectSlot = stream.readByte();
               node = new ActionNode(34);
               node.kind = effectKind;
               node.slot = effectSlot;
               break;
            case 35:
               node = new ActionNode(35);
               node.kind = stream.readByte();
               node.slot = stream.readByte();
               break;
            case 36:
               node = new ActionNode(36);
               node.count = stream.readShort();
               node.kind = stream.readByte();
               node.targetId = stream.readShort();
               break;
            case 37:
               node = new ActionNode(37);
               node.kind = stream.readByte();
               break;
            case 38:
               node = new ActionNode(38);
               node.count = stream.readShort();
               node.targetId = stream.readShort();
               node.kind = stream.readByte();
               break;
            case 39:
               node = new ActionNode(39);
               node.name = stream.readUTF();
               node.kind = stream.readByte();
               node.slot = stream.readByte();
               node.targetId = stream.readShort();
               node.amount = stream.readShort();
               node.mode = stream.readByte();
               break;
            case 40:
               node = new ActionNode(40);
               short itemCount;
               if((itemCount = stream.readShort()) > 0) {
                  // The item ids are kept in target as int[] and later given to BuyMenu by type
                  // 40.
                  int[] itemIds = new int[itemCount];

                  for(int index = 0; index < itemIds.length; ++index) {
                     itemIds[index] = stream.readShort();
                  }

                  node.target = itemIds;
               }
               break;
            case 42:
               node = new ActionNode(42);
               // The boolean is stored in kind as 1 or 0; updateGroup treats 1 as follow the
               // leader.
               node.kind = (byte)(stream.readBoolean()?1:0);
               break;
            case 43:
               node = new ActionNode(43);
               node.count = stream.readShort();
               node.targetId = stream.readShort();
               node.children = readChildren(stream, node);
               break;
            case 44:
               node = new ActionNode(44);
               break;
            case 45:
               node = new ActionNode(45);
               break;
            case 46:
               node = new ActionNode(46);
               break;
            case 47:
               node = new ActionNode(47);
               break;
            case 48:
               node = new ActionNode(48);
               node.count = stream.readShort();
               node.name = stream.readUTF();
               node.text = stream.readUTF();
               break;
            case 49:
               node = new ActionNode(49);
               node.name = stream.readUTF();
               node.kind = stream.readByte();
               node.children = readChildren(stream, node);
               break;
            case 50:
               node = new ActionNode(50);
               break;
            case 51:
               node = new ActionNode(51);
               break;
            case 52:
               node = new ActionNode(52);
               break;
            case 53:
               node = new ActionNode(53);
               node.count = stream.readShort();
               break;
            case 54:
               node = new ActionNode(54);
               node.kind = stream.readByte();
               node.slot = stream.readByte();
               node.mode = stream.readByte();
               node.count = stream.readByte();
               break;
            case 55:
               node = new ActionNode(55);
               node.kind = stream.readByte();
               node.slot = stream.readByte();
               node.amount = stream.readInt();
               break;
            case 56:
               node = new ActionNode(56);
               break;
            case 57:
               byte fadeKind = stream.readByte();
               byte fadeSlot = stream.readByte();
               byte fadeMode = stream.readByte();
               node = new ActionNode(57);
               node.kind = fadeKind;
               node.slot = fadeSlot;
               node.mode = fadeMode;
               break;
            case 58:
               node = new ActionNode(58);
               break;
            case 63:
               byte flagKind = stream.readByte();
               boolean flagValue = stream.readBoolean();
               node = new ActionNode(63);
               node.kind = flagKind;
               // amount holds the boolean as 1 or 0.
               node.amount = flagValue?1:0;
               break;
            case 60:
               byte blinkKind = stream.readByte();
               byte blinkTimes = stream.readByte();
               byte blinkDelay = stream.readByte();
               node = new ActionNode(60);
               node.kind = blinkKind;
               node.slot = blinkTimes;
               // For blinking, slot is the number of toggles and mode the number of frames between
               // toggles.
               node.mode = blinkDelay;
               break;
            case 70:
               node = new ActionNode(70);
               break;
            case 62:
               node = new ActionNode(62);
               node.name = stream.readUTF();
               node.text = stream.readUTF();
               node.amount = stream.readByte();
               break;
            case 64:
               byte moverKind = stream.readByte();
               byte anchorKind = stream.readByte();
               byte endDirection = stream.readByte();
               byte stepSpeed = stream.readByte();
               byte side = stream.readByte();
               byte distance = stream.readByte();
               byte hideAfter = stream.readByte();
               node = new ActionNode(64);
               // The seven bytes map as follows: mover id to kind, anchor id to slot, final facing
               // to mode, speed to count, side to targetId, tile distance to amount, and
               // hide-after to extra; update case 64 reads them under those names.
               node.kind = moverKind;
               node.slot = anchorKind;
               node.mode = endDirection;
               node.count = stepSpeed;
               node.targetId = side;
               node.amount = distance;
               node.extra = hideAfter;
               break;
            case 65:
               node = new ActionNode(65);
               node.kind = GraphicsUtils.toUnsigned(stream.readByte());
               node.slot = stream.readByte();
               break;
            case 66:
               node = new ActionNode(66);
               node.children = readChildren(stream, node);
               break;
            case 67:
               node = new ActionNode(67);
               node.count = stream.readShort();
               break;
            case 68:
               node = new ActionNode(68);
               break;
            case 69:
               node = new ActionNode(69);
               node.count = stream.readShort();
               node.targetId = stream.readShort();
               node.amount = stream.readShort();
               node.extra = stream.readShort();
               break;
            case 71:
               byte singleKind = stream.readByte();
               node = new ActionNode(71);
               node.kind = singleKind;
               break;
            case 72:
               byte chance = stream.readByte();
               node = new ActionNode(72);
               // Chance in percent, compared once in update with a random roll to pick the true or
               // false child.
               node.amount = chance;
               node.children = readChildren(stream, node);
               break;
            case 73:
               node = new ActionNode(73);
               node.amount = stream.readShort();
               node.flag = stream.readByte();
               node.mode = stream.readByte();
               break;
            case 74:
               node = new ActionNode(74);
               break;
            case 75:
               node = new ActionNode(75);
               break;
            case 76:
               node = new ActionNode(76);
            }

            // The parent link is set last, after any children were read with this node as their
            // parent.
            node.parent = parent;
            return node;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   /**
    * Only the value 1 counts as finished; the initial 2 and any other value do not.
    */
   public final boolean isDone() {
      if(this.done == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads a short child count followed by that many nodes, each linked to parent; a count of zero
    * or less, or an IOException, gives null.
    */
   private static ActionNode[] readChildren(DataInputStream stream, ActionNode parent) {
      try {
         short childCount;
         if((childCount = stream.readShort()) <= 0) {
            return null;
         } else {
            ActionNode[] nodes = new ActionNode[childCount];

            for(int index = 0; index < nodes.length; ++index) {
               nodes[index] = read(stream, parent);
            }

            return nodes;
         }
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   // Turns a path of direction steps into move actions, one per run of equal steps.
   private static ActionNode[] buildRuns(byte[] path, Meridian mover, int speed) {
      // A null or empty path yields no moves, and the caller then has no children to advance.
      if(path != null && path.length != 0) {
         if(mover == null) {
            return null;
         } else {
            Vector runs = new Vector();

            // Each pass collapses a run of equal direction bytes into one move; for example the
            // path {2,2,2,0,0} becomes two moves, direction 2 for 3 tiles and direction 0 for 2
            // tiles.
            for(int index = 0; index < path.length; ++index) {
               byte step = path[index];
               short length = 1;
               for(; index + 1 < path.length && step == path[index + 1]; ++index) {
                  ++length;
               }

               // Builds a type 5 move: count is the entity id, kind the direction moved, amount
               // the tile count, slot the facing and targetId the per-frame speed. These nodes get
               // no parent.
               ActionNode move = new ActionNode(5);
               move.count = mover.id;
               move.kind = step;
               move.amount = length;
               move.slot = step;
               move.targetId = speed;
               runs.addElement(move);
            }

            if(runs.isEmpty()) {
               return null;
            } else {
               ActionNode[] moves = new ActionNode[runs.size()];
               runs.copyInto(moves);
               return moves;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Climbs parent links to the top of the tree; types 9 and 24 mark the node found here as done
    * to end the whole script.
    */
   private ActionNode root() {
      ActionNode node;
      for(node = this; node.parent != null; node = node.parent) {
         ;
      }

      return node;
   }

   /**
    * Called once per frame with the current key state; a finished node returns at once, so
    * containers may keep calling finished children.
    */
   public final void update(int key) {
      if(!this.isDone()) {
         switch(this.actionType) {
         case 1:
            Animation portrait = null;
            Player speaker;
            // First frame only: finds the speaking entity and fills in the name and portrait kind
            // that the stream left out.
            if(this.progress == 0) {
               speaker = GameState.current.map.findEntity(this.targetId);
               if((this.count & 1) == 0) {
                  // A missing speaker gives an empty name and portrait kind -1.
                  this.text = speaker == null?"":speaker.name;
               }

               if((this.count & 2) == 0) {
                  this.kind = speaker == null?-1:speaker.roleIndex;
               }

               Animation2 portraitSet;
               // Portrait resources are named "h_r" followed by the kind; bit 8 of slot selects
               // which copy of part mode is made, and the copy loops with setLoops(-1).
               if((portraitSet = Animation2.load("h_r" + this.kind)) != null) {
                  if((this.slot & 8) != 0) {
                     portrait = portraitSet.copyPart(this.mode, true);
                  } else {
                     portrait = portraitSet.copyPart(this.mode, false);
                  }

                  if(portrait != null) {
                     portrait.setLoops(-1);
                  }
               }

               MessageDialog dialog;
               (dialog = new MessageDialog(this.text, this.name, portrait, this.slot)).show();
               // The dialog is registered in gameState.dialogs and kept in target; it is removed
               // again in the frame it reports finished.
               gameState.dialogs.addElement(dialog);
               this.target = dialog;
               ++this.progress;
               // As show() clears the keys, the key of the frame that opens the dialog is not its.
               key = 0;
               // Puts the speech cursor over the speaker in screen coordinates; for example a
               // speaker at posX 100 with viewX 40 and padX 0 puts the cursor at 68, and its posY
               // is 24 pixels above the speaker's.
               if(speaker != null) {
                  gameState.entities.addElement(SaveManager.speechCursor);
                  SaveManager.speechCursor.setAction(1, -1);
                  SaveManager.speechCursor.posX = speaker.posX - GameState.current.map.viewX + 8 + GameState.current.map.padX;
                  SaveManager.speechCursor.posY = speaker.posY - 24 - GameState.current.map.viewY + GameState.current.map.padY;
               }
            }

            SaveManager.speechCursor.tick();
            MessageDialog openDialog;
            // handleKey returns true once the dialog is finished, which hides it, marks the node
            // done and takes the dialog and the cursor off the shared lists.
            if((openDialog = (MessageDialog)this.target).handleKey(key, GameScreen.getRealKeyStates())) {
               openDialog.hide();
               this.done = 1;
               gameState.dialogs.removeElement(this.target);
               gameState.entities.removeElement(SaveManager.speechCursor);
            }
            break;
         case 2:
            this.updateMenu(key);
            break;
         case 3:
         case 11:
         case 13:
         case 21:
         case 22:
         case 23:
         case 29:
         case 30:
         case 33:
         case 41:
         case 44:
         case 45:
         case 47:
         case 50:
         case 59:
         case 61:
         case 63:
         case 71:
         case 74:
         // These types, and any type code not listed, have nothing to do per frame and finish the
         // first time they are updated.
         default:
            this.done = 1;
            break;
         case 4:
         case 18:
         case 19:
         case 20:
            // Plain sequence containers: done once advance has stepped every child to completion.
            if(this.advance(key)) {
               this.done = 1;
            }
            break;
         case 5:
            Player walker;
            if(this.progress == 0) {
               if((walker = GameState.current.map.findEntity(this.count)) == null) {
                  this.done = 1;
                  return;
               }

               this.target = walker;
               // A speed of 0 becomes 4 so the division that gives the frame count never divides
               // by zero.
               if(this.targetId == 0) {
                  this.targetId = 4;
               }

               // Frames needed equal tile count times 16 pixels divided by speed; for example 3
               // tiles at speed 4 gives 48 / 4 = 12 frames.
               this.flag = (this.amount << 4) / this.targetId;
               walker.setDirection(this.slot);
               // An entity that is not active gets its walking animation turned on for the move
               // and turned off again on arrival.
               if(!walker.active) {
                  walker.setAnimating(true);
               }
            }

            walker = (Player)this.target;
            // Moves in direction kind by targetId pixels each frame until progress reaches the
            // frame count in flag.
            walker.move(this.kind, this.targetId);
            ++this.progress;
            if(this.progress >= this.flag) {
               this.done = 1;
               if(!walker.active) {
                  walker.setDirection(this.slot);
                  walker.setAnimating(false);
               }
            }
            break;
         case 6:
            Player stopped;
            // Faces entity kind towards slot and stops its animation; a missing entity is ignored.
            if((stopped = GameState.current.map.findEntity(this.kind)) != null) {
               stopped.setDirection(this.slot);
               stopped.setAnimating(false);
            }

            this.done = 1;
            break;
         case 7:
            TileMap view;
            // First frame works out the camera goal and stores it in amount and flag as the pixel
            // origin of the view.
            if(this.progress == 0) {
               view = GameState.current.map;
               // A low nibble of 2 aims at entity targetId, or at the current view when that
               // entity is missing; otherwise amount and flag are tile coordinates that get
               // centred, for example tile 10 gives 10 * 16 + 8 - centerX.
               if((this.kind & 15) == 2) {
                  Meridian focusEntity;
                  if((focusEntity = view.findEntity(this.targetId)) == null) {
                     this.amount = view.viewX;
                     this.flag = view.viewY;
                  } else {
                     this.amount = focusEntity.posX + 8 - GameScreen.centerX;
                     this.flag = focusEntity.posY - 8 - GameScreen.centerY;
                  }
               } else {
                  this.amount = (this.amount << 4) + 8 - GameScreen.centerX;
                  this.flag = (this.flag << 4) + 8 - GameScreen.centerY;
               }

               // Camera mode 2 is set while the script moves the view; the end of this branch may
               // switch it to 1 to follow an entity.
               SaveManager.cameraMode = 2;
               // Clamps the goal so the view stays inside the map, whose pixel size is cols * 16
               // by rows * 16.
               if(this.amount < 0) {
                  this.amount = 0;
               } else if(this.amount + GameScreen.screenWidth > view.cols << 4) {
                  this.amount = (view.cols << 4) - GameScreen.screenWidth;
               }

               if(this.flag < 0) {
                  this.flag = 0;
               } else if(this.flag + GameScreen.screenHeight > view.rows << 4) {
                  this.flag = (view.rows << 4) - GameScreen.screenHeight;
               }

               ++this.progress;
            }

            view = GameState.current.map;
            // The high nibble of kind picks the motion: 1 eases towards the goal, 2 moves count
            // pixels per frame on each axis, 3 jumps there. Any other value does not move the
            // view, so the node finishes only if the view already sits at the goal.
            switch(this.kind >> 4 & 15) {
            case 1:
               int[] eased = GraphicsUtils.easePoint(view.viewX, view.viewY, this.amount, this.flag);
               view.viewX = eased[0];
               view.viewY = eased[1];
               break;
            case 2:
               int goalX = this.amount;
               int goalY = this.flag;
               int step = this.count;
               if(goalX != view.viewX) {
                  view.viewX = GraphicsUtils.moveToward(view.viewX, goalX, step);
               }

               if(goalY != view.viewY) {
                  view.viewY = GraphicsUtils.moveToward(view.viewY, goalY, step);
               }
               break;
            case 3:
               view.viewX = this.amount;
               view.viewY = this.flag;
            }

            if(view.viewY == this.flag && view.viewX == this.amount) {
               Player focused;
               // When the pan was aimed at an entity and slot is 1, the camera then keeps
               // following that entity.
               if((this.kind & 15) == 2 && this.slot == 1 && (focused = view.findEntity(this.targetId)) != null) {
                  SaveManager.cameraMode = 1;
                  SaveManager.cameraTarget = focused;
               }

               this.done = 1;
            }
            break;
         case 8:
            this.done = 1;
            Player followed;
            // Switches the camera to follow entity kind; the node finishes even when no such
            // entity exists.
            if((followed = GameState.current.map.findEntity(this.kind)) != null) {
               SaveManager.cameraMode = 1;
               SaveManager.cameraTarget = followed;
            }
            break;
         case 9:
            // A different map id transfers the party, by coordinates when flag is 0 or to object
            // count otherwise, and finishes the root so the rest of this script does not run.
            if(this.amount != -1 && this.amount != GameState.current.map.mapId) {
               if(this.flag == 0) {
                  GameState.current.transfer(this.amount, this.mode, this.extra);
               } else {
                  GameState.current.transfer(this.amount, this.count);
               }

               this.root().done = 1;
            } else if(this.flag == 0) {
               gameState.party[0].posX = this.mode << 4;
               gameState.party[0].posY = this.extra << 4;
            } else {
               Meridian marker;
               if((marker = GameState.current.map.getObject(this.count)) != null) {
                  gameState.party[0].posX = marker.getTileX() << 4;
                  gameState.party[0].posY = marker.getTileY() << 4;
               }
            }

            this.done = 1;
            break;
         case 10:
            switch(this.progress) {
            case 0:
               Player actor;
               // Starts action targetId with kind on entity count; a missing entity, sprite or
               // animation finishes the node at once.
               if((actor = GameState.current.map.findEntity(this.count)) != null && actor.getSprite() != null) {
                  this.target = actor;
                  actor.setAction(this.targetId, this.kind);
                  if(actor.anim != null) {
                     if(this.amount == 1) {
                        actor.anim.setLooping(true);
                     } else {
                        actor.anim.setLooping(false);
                     }

                     ++this.progress;
                     // A kind of -1 finishes on the same frame without waiting for the animation.
                     if(this.kind == -1) {
                        this.done = 1;
                     }
                     break;
                  }

                  this.done = 1;
                  return;
               }

               this.done = 1;
               return;
            case 1:
               break;
            default:
               return;
            }

            Player animated = (Player)this.target;
            // Waits until the animation finishes; unless flag is 1, the entity then switches to
            // action extra.
            if(animated.isFinished()) {
               this.done = 1;
               ++this.progress;
               if(this.flag != 1 && (animated.anim == null || (animated.anim == null?-1:animated.anim.getId()) != -1)) {
                  animated.setAction(this.extra, -1);
               }
            }
            break;
         case 12:
            // amount 1 adds and amount 2 subtracts the slot value from variable kind; any other
            // amount changes nothing.
            switch(this.amount) {
            case 1:
               gameState.addToVariable(this.kind, GraphicsUtils.toSignedByte(this.slot));
               break;
            case 2:
               gameState.subtractFromVariable(this.kind, GraphicsUtils.toSignedByte(this.slot));
            }

            this.done = 1;
            break;
         case 14:
            Enemy npc;
            if((npc = GameState.current.map.getObject(this.count)) != null) {
               // The three low bits of kind set blocking, passable and talkable in that order; for
               // example kind 5 gives blocking and talkable but not passable.
               npc.blocking = (this.kind & 1) != 0;
               npc.passable = (this.kind >> 1 & 1) != 0;
               npc.talkable = (this.kind >> 2 & 1) != 0;
               // A non-empty name that differs from the current type key swaps the object's sprite
               // resource.
               if(this.name != null && !this.name.equals("") && npc.getTypeKey() != null && !npc.getTypeKey().equals(this.name)) {
                  npc.unloadSprite();
                  npc.setResource(this.name);
               }

               // A blocking object gets its sprite loaded if it has none; a non-blocking one has
               // its sprite unloaded.
               if(npc.blocking) {
                  if(npc.getSprite() == null) {
                     npc.load();
                     if(npc.active) {
                        npc.setState(0);
                     } else {
                        npc.setAnimating(false);
                     }
                  }
               } else if(!npc.blocking) {
                  npc.unloadSprite();
               }

               // targetId and extra are tile coordinates; -1 keeps the current position on that
               // axis, and the home tile follows the new position.
               if(this.targetId != -1) {
                  npc.posX = this.targetId << 4;
                  npc.homeX = npc.posX / 16;
               }

               if(this.extra != -1) {
                  npc.posY = this.extra << 4;
                  npc.homeY = npc.posY / 16;
               }

               // slot 4 keeps the trigger mode and mode 2 keeps the movement mode; mode 1 also
               // sets the movement range from amount and flag.
               if(this.slot != 4) {
                  npc.triggerMode = this.slot;
               }

               if(this.mode != 2) {
                  npc.mode = this.mode;
                  if(this.mode == 1) {
                     npc.rangeX = (short)this.amount;
                     npc.rangeY = (short)this.flag;
                  }
               }
            }

            this.done = 1;
            break;
         case 15:
            Player member;
            // Applies effect kind with operands slot and targetId to the player with id count; a
            // missing player is skipped.
            if((member = gameState.getPlayer(this.count)) != null) {
               member.applyEffect(this.kind, this.slot, this.targetId);
            }

            this.done = 1;
            break;
         case 16:
            switch(this.progress) {
            case 0:
               int statValue = -1;
               // The value stays -1 for a kind other than 0 or 1.
               switch(this.kind) {
               case 0:
                  statValue = gameState.getVariable(this.slot);
                  break;
               case 1:
                  Player checked;
                  if((checked = gameState.getPlayer(this.count)) == null) {
                     this.done = 1;
                     return;
                  }

                  statValue = checked.getStat(this.slot);
               }

               int comparison = this.mode;
               int threshold = this.amount;
               int matched = 0;
               // mode 0 tests greater than, 1 equal and 2 less than; for example mode 0 with
               // threshold 5 and value 7 runs the children. Any other mode, or a failed test,
               // finishes the node without running them.
               switch(comparison) {
               case 0:
                  matched = statValue > threshold?1:0;
                  break;
               case 1:
                  matched = statValue == threshold?1:0;
                  break;
               case 2:
                  matched = statValue < threshold?1:0;
               }

               if(matched != 0) {
                  this.progress = 1;
                  return;
               }

               this.done = 1;
               return;
            case 1:
               if(this.advance(key)) {
                  this.done = 1;
               }
            default:
               break;
            }
            break;
         case 17:
            // Parallel container: every child is stepped on each frame.
            this.updateChildren(key);
            break;
         case 24:
            // Ends the whole script: the root and this node are both marked done.
            this.root().done = 1;
            this.done = 1;
            break;
         case 26:
            switch(this.kind) {
            // Both branches run a blocking screen with its own loop before the node finishes.
            case 0:
               (new MessageDialog2(this.name, -1L)).run();
               break;
            case 1:
               (new TextScroller(this.name)).run();
            }

            this.done = 1;
            break;
         case 27:
            // Type 27 runs its children in sequence.
            if(this.advance(key)) {
               this.done = 1;
            }
            break;
         case 28:
            // Finishes this node, its parent and its grandparent, so the node must sit at least
            // two levels deep.
            this.done = 1;
            this.parent.done = 1;
            this.parent.parent.done = 1;
            break;
         case 31:
            if(this.progress == 0) {
               Fighter[] fighters;
               // Loads up to four monster ids from count, targetId, amount and flag for the
               // battle.
               if((fighters = SaveManager.loadMonsters(new int[]{this.count, this.targetId, this.amount, this.flag})) != null) {
                  // mode bit 0 allows escape and bit 1 allows defeat; a defeat (result 2) when
                  // defeat is not allowed halts the game.
                  boolean allowEscape = (this.mode & 1) != 0;
                  boolean allowDefeat = (this.mode & 2) != 0;
                  BattleScene battle;
                  (battle = new BattleScene(fighters, this.slot, this.extra, allowEscape, allowDefeat)).run();
                  if(!allowDefeat && battle.battleResult == 2) {
                     gameState.halted = true;
                     this.done = 1;
                     break;
                  }

                  // amount is reused to keep the outcome, 1 for a win, which later frames pass to
                  // updateBranch.
                  this.amount = battle.battleResult == 1?1:0;
               } else {
                  this.done = 1;
               }

               ++this.progress;
               break;
            }

            // From the second frame on, a win runs the type 19 child and anything else runs the
            // type 20 child.
            if(this.updateBranch(this.amount == 1, key)) {
               this.done = 1;
            }
            break;
         case 32:
            switch(this.progress) {
            case 0:
               TileMap pathMap;
               Player traveller;
               if((traveller = (pathMap = GameState.current.map).findEntity(this.count)) == null) {
                  this.done = 1;
               } else {
                  byte[] route;
                  // Looks for a path to tile targetId, amount; with no path the entity is placed
                  // there directly, faces kind and the node finishes.
                  if((route = pathMap.findPath(traveller.getTileX(), traveller.getTileY(), this.targetId, this.amount)) == null) {
                     traveller.posX = this.targetId << 4;
                     traveller.posY = this.amount << 4;
                     traveller.setDirection(this.kind);
                     traveller.setAnimating(false);
                     this.done = 1;
                  } else {
                     this.target = traveller;
                     // The path becomes one type 5 move per straight run, at speed slot, stepped
                     // in order by advance.
                     this.children = buildRuns(route, traveller, this.slot);
                  }
               }

               if(this.isDone()) {
                  return;
               }

               ++this.progress;
               break;
            case 1:
               break;
            default:
               return;
            }

            // After the last move the entity faces kind and stops animating.
            if(this.advance(key)) {
               ((Loader)this.target).setDirection(this.kind);
               ((Loader)this.target).setAnimating(false);
               this.done = 1;
            }
            break;
         case 34:
            // Plays music kind with operand slot at the current volume level.
            SaveManager.playMusic(this.kind, this.slot, SaveManager.volumeLevel);
            this.done = 1;
            break;
         case 35:
            this.snapGroup();
            break;
         case 36:
            gameState.placeMember(this.count, this.kind, this.targetId);
            this.done = 1;
            break;
         case 37:
            if(this.progress == 0) {
               ++this.progress;
               ActionNode loaded;
               // Loads script kind from the current map and runs it as the single child; if none
               // is found the node finishes.
               if((loaded = GameState.current.map.loadScript(this.kind, gameState)) == null) {
                  this.done = 1;
                  break;
               }

               this.children = new ActionNode[]{loaded};
            }

            if(this.advance(key)) {
               this.done = 1;
            }
            break;
         case 38:
            // A kind of 1 needs smartCapsuleUsed or a successful purchase(3); when that fails the
            // node finishes without a reward.
            if(ServiceMenu.smartCapsuleUsed || this.kind != 1 || ServiceMenu.purchase(3)) {
               Enemy giver;
               if((giver = GameState.current.map.getObject(scriptObjectId)) != null) {
                  // On the first frame the giver is set to state 1; the reward is given on the
                  // next frame.
                  switch(this.progress) {
                  case 0:
                  case 1:
                     giver.setState(1);
                     this.progress = 2;
                     return;
                  case 2:
                     StringBuffer message = new StringBuffer();
                     // A count of -1 adds targetId gold, -2 builds a message with targetId, and
                     // any other count is an item id given targetId times.
                     if(this.count == -1) {
                        gameState.addGold(this.targetId);
                        message.append(Localizer.get("得到金钱") + this.targetId);
                     } else if(this.count == -2) {
                        message.append(Localizer.get("得到潜能") + this.targetId);
                     } else {
                        Item reward;
                        if((reward = SaveManager.getItem(this.count)) == null) {
                           message.append(Localizer.get("无"));
                        } else {
                           gameState.addItem(reward, this.targetId);
                           message.append(Localizer.get("得到"));
                           message.append(reward.getName());
                           message.append(this.targetId);
                           message.append(Localizer.get("个"));
                        }
                     }

                     (new MessageDialog2(message.toString(), 3000L)).run();
                     // The giver stops being talkable once the reward message has closed.
                     giver.talkable = false;
                     this.done = 1;
                  }
                  break;
               }
            }

            this.done = 1;
            break;
         case 39:
            Loader overlay;
            if(this.progress == 0) {
               (overlay = new Loader(this.name)).load();
               overlay.load();
               overlay.setAction(this.kind, this.slot);
               if(overlay.anim != null) {
                  this.target = overlay;
                  gameState.entities.addElement(overlay);
                  overlay.blocking = true;
                  // mode 0 treats targetId and amount as map pixels and turns them into screen
                  // coordinates by subtracting the view; mode 1 uses them as screen coordinates
                  // directly.
                  if(this.mode == 0) {
                     TileMap overlayMap;
                     if((overlayMap = GameState.current.map) == null) {
                        this.done = 1;
                        return;
                     }

                     overlay.posX = this.targetId - overlayMap.viewX;
                     overlay.posY = this.amount - overlayMap.viewY;
                  } else if(this.mode == 1) {
                     overlay.posX = this.targetId;
                     overlay.posY = this.amount;
                  }

                  ++this.progress;
               } else {
                  this.done = 1;
               }
            } else {
               // Later frames tick the overlay and take it off the entity list when its animation
               // finishes.
               overlay = (Loader)this.target;
               overlay.tick();
               if(overlay.isFinished()) {
                  this.done = 1;
                  gameState.entities.removeElement(overlay);
                  this.target = null;
               }
            }
            break;
         case 40:
            ChoiceMenu shopMenu;
            (shopMenu = new ChoiceMenu(shopOptions, 4, 1, true)).run();
            // Buying uses the item ids kept in target by read; a shop without ids does nothing
            // when buying is chosen.
            if(shopMenu.getResult() == 0) {
               String choice;
               if((choice = shopMenu.getSelectedText()).equals(Localizer.get("购买"))) {
                  if(this.target != null) {
                     BuyMenu buyMenu = new BuyMenu((int[])this.target);
                     FramePanel buyPanel;
                     (buyPanel = new FramePanel(buyMenu, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight)).background = GraphicsUtils.loadImage("/bg.png");
                     buyPanel.run();
                  }
               } else if(choice.equals(Localizer.get("卖出"))) {
                  SellMenu sellMenu = new SellMenu();
                  FramePanel sellPanel;
                  (sellPanel = new FramePanel(sellMenu, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight)).background = GraphicsUtils.loadImage("/bg.png");
                  sellPanel.run();
               }
            }

            this.done = 1;
            break;
         case 42:
            this.updateGroup();
            break;
         case 43:
            if(this.progress == 0) {
               // Keeps the tryPay result in amount; a result of 0 later selects the type 19 child.
               this.amount = gameState.tryPay(this.count, this.targetId);
               ++this.progress;
            }

            if(this.updateBranch(this.amount == 0, key)) {
               this.done = 1;
            }
            break;
         case 46:
            gameState.halted = true;
            this.done = 1;
            break;
         case 48:
            this.done = 1;
            (new MessageDialog2(Localizer.get("你的成就值达到了:") + gameState.achievementValue, 3000L)).run();
            ChoiceMenu achievementMenu;
            (achievementMenu = new ChoiceMenu(achievementOptions, 4, 1, true)).run();
            if(achievementMenu.getResult() == 0 && achievementMenu.getSelectedText().equals(Localizer.get("上传成就"))) {
               PayHelper.upload(MainMIDlet.instance, GameScreen.instance, this.text, "0124", String.valueOf(gameState.achievementValue), this.name);
            }
            break;
         case 49:
            // Asked once, on the first frame; the branch chosen then runs to its end.
            boolean unlocked = this.flag == 1;
            if(this.progress == 0 && ServiceMenu.isBought(this.kind)) {
               unlocked = true;
            } else if(this.progress == 0 && ServiceMenu.purchaseByCode(this.name, this.kind)) {
               unlocked = true;
               // A new purchase is recorded and the service state saved, so later runs take the
               // isBought path.
               ServiceMenu.addBought(this.kind);
               ServiceMenu.saveState();
            }

            this.progress = 1;
            this.flag = unlocked?1:0;
            if(this.updateBranch(unlocked, key)) {
               this.done = 1;
            }
            break;
         case 51:
            this.done = 1;
            SaveManager.blackScreen = true;
            break;
         case 52:
            this.done = 1;
            SaveManager.blackScreen = false;
            break;
         case 53:
            // Waits count frames; for example with count 30 the node is done on the 31st update.
            if(this.progress < this.count) {
               ++this.progress;
               return;
            }

            this.done = 1;
            break;
         case 54:
            Player turner = GameState.current.map.findEntity(this.kind);
            if(this.progress == 0) {
               // A mode of zero or less, or a missing entity, finishes at once.
               if(this.mode <= 0 || turner == null) {
                  this.done = 1;
                  return;
               }

               // The total number of turns is mode * 4, and targetId counts down the frames until
               // the next turn.
               this.amount = this.mode << 2;
               this.targetId = 0;
            }

            // Each turn rotates the facing by slot and waits count frames; for example mode 1 with
            // count 2 turns four times, once every three frames.
            if(this.targetId <= 0) {
               turner.setDirection(Meridian.turn(turner.getFacing(), this.slot));
               turner.setAnimating(false);
               this.targetId = this.count;
               ++this.progress;
            } else {
               --this.targetId;
            }

            if(this.progress >= this.amount) {
               this.done = 1;
            }
            break;
         case 55:
            this.done = 1;
            if(gameState.map != null) {
               // Starts transition type 2 with length kind, frames slot and parameter amount; type
               // 57 below sets type 1 and uses mode as its parameter.
               gameState.map.transitionType = 2;
               gameState.map.transitionLength = this.kind;
               gameState.map.transitionFrames = this.slot;
               gameState.map.transitionParam = this.amount;
            }
            break;
         case 56:
            this.done = 1;
            if(gameState.map != null) {
               // Transition type 0 ends the effect set by type 55 or 57.
               gameState.map.transitionType = 0;
            }
            break;
         case 57:
            this.done = 1;
            if(gameState.map != null) {
               gameState.map.transitionType = 1;
               gameState.map.transitionLength = this.kind;
               gameState.map.transitionFrames = this.slot;
               gameState.map.transitionParam = this.mode;
            }
            break;
         case 58:
            this.done = 1;
            if(gameState.map != null) {
               gameState.map.transitionType = 0;
               // Also moves the graphics translation back to the origin.
               GameScreen.graphics.translate(-GameScreen.graphics.getTranslateX(), -GameScreen.graphics.getTranslateY());
            }
            break;
         case 60:
            Loader blinker = GameState.current.map.findEntity(this.kind);
            if(this.progress == 0) {
               if((blinker = GameState.current.map.findEntity(this.kind)) == null) {
                  this.done = 1;
                  return;
               }

               // Keeps the entity's animation index in amount so it can be restored after
               // blinking.
               this.amount = blinker.animIndex;
               ++this.progress;
               this.count = 0;
               this.targetId = 0;
            }

            // Every mode frames the state toggles between the kept index and -1, and after slot
            // toggles the kept index is restored and the node finishes.
            if(this.targetId < this.slot) {
               ++this.count;
               if(this.count >= this.mode) {
                  this.count = 0;
                  if(blinker.anim == null) {
                     blinker.setState(this.amount);
                  } else {
                     blinker.setState(-1);
                  }

                  ++this.targetId;
                  return;
               }
               break;
            }

            blinker.setState(this.amount);
            this.done = 1;
            break;
         case 62:
            // amount 0 shows the picture "/" + text + ".png"; amount 1 shows part 0 of animation
            // text, or no animation if it cannot be loaded.
            switch(this.amount) {
            case 0:
               Image picture = GraphicsUtils.loadImage("/" + this.text + ".png");
               (new ScrollPanel(this.name, picture)).run();
               break;
            case 1:
               Animation sceneAnim = null;
               Animation2 sceneSet;
               if((sceneSet = Animation2.load(this.text)) != null && (sceneAnim = sceneSet.copyPart(0, false)) != null) {
                  sceneAnim.setLoops(0);
               }

               (new ScrollPanel(this.name, sceneAnim)).run();
            }

            this.done = 1;
            break;
         case 64:
            if(this.progress == 0) {
               TileMap moveMap;
               Player mover = (moveMap = GameState.current.map).findEntity(this.kind);
               Meridian anchor = moveMap.findEntity(this.slot);
               if(mover != null && anchor != null) {
                  this.target = mover;
                  int goalTileX = anchor.getTileX();
                  int goalTileY = anchor.getTileY();
                  // targetId picks the side of the anchor: 0 adds amount to x, 1 subtracts from x,
                  // 2 adds to y, 3 subtracts from y. For example anchor tile (5,7), side 1 and
                  // distance 2 give goal (3,7).
                  switch(this.targetId) {
                  case 0:
                     goalTileX += this.amount;
                     break;
                  case 1:
                     goalTileX -= this.amount;
                     break;
                  case 2:
                     goalTileY += this.amount;
                     break;
                  case 3:
                     goalTileY -= this.amount;
                  }

                  byte[] detour;
                  // With no path the mover is placed on the goal tile and finishes at once, with
                  // the same facing and hiding steps as on arrival.
                  if((detour = moveMap.findPath(mover.getTileX(), mover.getTileY(), goalTileX, goalTileY)) == null) {
                     mover.posX = goalTileX << 4;
                     mover.posY = goalTileY << 4;
                     mover.setDirection(this.mode);
                     mover.setAnimating(false);
                     // extra 1 makes the mover stop blocking; an object of type 1 also becomes
                     // passable and not talkable.
                     if(this.extra == 1) {
                        mover.blocking = false;
                        if(mover.objectType == 1) {
                           ((Enemy)mover).passable = true;
                           ((Enemy)mover).talkable = false;
                        }
                     }

                     this.done = 1;
                     return;
                  }

                  // The path is walked as type 5 runs at speed count, and later frames advance
                  // through them.
                  this.children = buildRuns(detour, mover, this.count);
                  ++this.progress;
               } else {
                  this.done = 1;
               }
            } else if(this.advance(key)) {
               Loader arrived;
               (arrived = (Loader)this.target).setDirection(this.mode);
               arrived.setAnimating(false);
               if(this.extra == 1) {
                  arrived.blocking = false;
                  if(arrived.objectType == 1) {
                     ((Enemy)arrived).passable = true;
                     ((Enemy)arrived).talkable = false;
                  }
               }

               this.done = 1;
            }
            break;
         case 65:
            if(this.progress == 0) {
               Meridian faceTarget;
               if((faceTarget = GameState.current.map.findEntity(this.kind)) == null) {
                  this.done = 1;
                  return;
               }

               // Shows the "m_face" animation using action slot, 32 pixels above entity kind in
               // screen coordinates, and removes it once it finishes.
               Loader face = new Loader("m_face");
               face.load();
               if(face.getSprite() == null) {
                  this.done = 1;
                  return;
               }

               gameState.entities.addElement(face);
               this.target = face;
               face.setAction(this.slot, 0);
               face.posX = faceTarget.posX - GameState.current.map.viewX + 8 + GameState.current.map.padX;
               face.posY = faceTarget.posY - 32 - GameState.current.map.viewY + GameState.current.map.padY;
               ++this.progress;
            }

            Loader shownFace;
            (shownFace = (Loader)this.target).tick();
            if(shownFace.isFinished()) {
               this.done = 1;
               gameState.entities.removeElement(this.target);
               this.target = null;
            }
            break;
         case 66:
            this.collectTypeOneChildren();
            break;
         case 67:
            // Passes the achievement value, count and the bounds 1000 and 0 to clampRange and
            // stores the result as a short.
            gameState.achievementValue = (short)GraphicsUtils.clampRange(gameState.achievementValue, this.count, 1000, 0);
            this.done = 1;
            break;
         case 68:
            this.done = 1;
            (new MessageDialog2(Localizer.get("你的成就值达到了:") + gameState.achievementValue, 3000L)).run();
            break;
         case 69:
            this.done = 1;
            int payResult;
            // Both payments are checked with tryPay before spend and gain apply them, so a failure
            // in either leaves the state unchanged and shows the matching error.
            if((payResult = gameState.tryPay(this.count, -this.targetId)) < 0) {
               (new MessageDialog2(GameState.getErrorMessage(payResult), 2000L)).run();
               return;
            }

            if((payResult = gameState.tryPay(this.amount, this.extra)) < 0) {
               (new MessageDialog2(GameState.getErrorMessage(payResult), 2000L)).run();
               return;
            }

            gameState.spend(this.count, this.targetId);
            gameState.gain(this.amount, this.extra);
            break;
         case 70:
            this.done = 1;
            ChoiceMenu saveMenu;
            (saveMenu = new ChoiceMenu(saveOptions, 4, 1, true)).run();
            if(saveMenu.getResult() == 0 && saveMenu.getSelectedText().equals(Localizer.get("存档"))) {
               // Saves only when the first option is confirmed, then shows a short notice.
               SaveManager.saveGame(gameState);
               (new MessageDialog2(Localizer.get("存档成功"), 2000L)).run();
            }
            break;
         case 72:
            if(this.progress == 0) {
               // The roll is made only once and kept in flag, so the chosen branch stays fixed
               // while it runs over later frames.
               this.flag = GraphicsUtils.randomBelow(100) <= this.amount?1:0;
               this.progress = 1;
            }

            if(this.updateBranch(this.flag == 1, key)) {
               this.done = 1;
            }
            break;
         case 73:
            this.done = 1;
            Item grant;
            if((grant = SaveManager.getItem(this.amount)) == null) {
               return;
            }

            Player receiver;
            // Item type 8 is added as an active skill with level flag and type 9 is learned,
            // followed by a stat recalculation, for player mode.
            if(grant.type == 8 && (receiver = gameState.getPlayer(this.mode)) != null) {
               receiver.addActiveSkill((Potion)grant, this.flag);
            }

            Player learner;
            if(grant.type == 9 && (learner = gameState.getPlayer(this.mode)) != null) {
               learner.learnSkill((Skill)grant);
               learner.recalcStats();
            }
            break;
         case 76:
            this.done = 1;
            (new MessageDialog2(Localizer.get("上传游戏数据,和所有玩家一较高下?"), 3000L)).run();
            ChoiceMenu rankMenu;
            (rankMenu = new ChoiceMenu(rankOptions, 4, 1, true)).run();
            if(rankMenu.getResult() == 0 && rankMenu.getSelectedText().equals(Localizer.get("参与竞争"))) {
               // The upload blocks until the request ends and then shows the success or failure
               // notice.
               if(uploadData()) {
                  (new MessageDialog2(Localizer.get("上传成功"), 2000L)).run();
                  return;
               }

               (new MessageDialog2(Localizer.get("上传失败"), 2000L)).run();
            }
            break;
         case 75:
            // Only raises the save request flag; the save itself happens elsewhere.
            GameState.current.saveRequested = true;
            this.done = 1;
         }
      }
   }

   // Sends the current progress to the ranking server; true when it answers with code 200.
   private static boolean uploadData() {
      String url = "http://portal.example:8081/portal/gameupdata?";
      Hashtable headers;
      (headers = new Hashtable()).put("Content-Type", "application/x-www-form-urlencoded");
      // PayHelper must be initialised before getKeys; the third key is sent as the k field.
      PayHelper.init(MainMIDlet.instance, GameScreen.instance, "0124");
      String[] keys = PayHelper.getKeys();
      // Paints the screen layers onto GameScreen.graphics before the request, which blocks.
      Screen2.paintLayers(GameScreen.graphics);
      int ownedTotal = 0;

      // Counts the items and skills held across the whole party for entry 4.
      for(int index = 0; index < GameState.current.party.length; ++index) {
         Player member = GameState.current.party[index];
         ownedTotal += member.getItems().size() + member.getSkillList().size();
      }

      // data is a bracketed list of five entries with ids 1 to 5: achievement value, average party
      // level, play time, owned total and build.
      String achievementEntry = "{id:1,value:\"" + GameState.current.achievementValue + "\"}";
      String levelEntry = "{id:2,value:\"" + Player.averageLevel(GameState.current.party) + "\"}";
      // Play time is the stored total plus the time since start, divided by 1000 to get seconds;
      // for example 125000 ms gives 125.
      String timeEntry = "{id:3,value:\"" + (SaveManager.playTime + SaveManager.elapsedSinceStart()) / 1000L + "\"}";
      String ownedEntry = "{id:4,value:\"" + ownedTotal + "\"}";
      String buildEntry = "{id:5,value:\"" + SaveManager.build + "\"}";
      String data = "[" + achievementEntry + "," + levelEntry + "," + timeEntry + "," + ownedEntry + "," + buildEntry + "]";
      String body = "k=" + keys[2] + "&data=" + data + "&gc=" + "0124";
      byte[] bodyBytes = null;

      try {
         bodyBytes = body.getBytes("UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The body bytes are passed through a DataOutputStream into a buffer to build the payload.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      OutputStream out = new DataOutputStream(buffer);

      byte[] payload;
      try {
         out.write(bodyBytes);
         payload = buffer.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      } finally {
         GraphicsUtils.closeQuietly(buffer);
         GraphicsUtils.closeQuietly(out);
      }

      HttpRequest request = new HttpRequest(url, "POST", payload, headers);
      Hashtable response;

      try {
         // The request is sent with true first; if that throws, it is sent once more with false,
         // and a second failure gives false.
         response = HttpRequest.send(request, true, null);
      } catch (Exception e) {
         try {
            response = HttpRequest.send(request, false, null);
         } catch (Exception retryError) {
            retryError.printStackTrace();
            return false;
         }
      }

      // Success needs a respCode entry that parses to 200; a missing or unparsable code gives
      // false.
      if(response != null && response.containsKey("respCode")) {
         try {
            if(Integer.parseInt(response.get("respCode").toString()) != 200) {
               return false;
            } else {
               return true;
            }
         } catch (Exception e) {
            return false;
         }
      }

      return false;
   }

   /**
    * Steps every child on each frame and finishes only when all of them are done; finished
    * children return at once from update.
    */
   private void updateChildren(int key) {
      switch(this.progress) {
      case 0:
         if(this.children != null && this.children.length != 0) {
            for(int index = 0; index < this.children.length; ++index) {
               this.children[index].update(key);
            }

            for(int index = 0; index < this.children.length; ++index) {
               if(!this.children[index].isDone()) {
                  return;
               }
            }

            this.done = 1;
            ++this.progress;
            return;
         }

         // A null or empty child list finishes on the first frame.
         this.done = 1;
      default:
      }
   }

   /**
    * Needs exactly two children. It steps the first child of type 19 when condition is true, or of
    * type 20 when it is false, and returns whether that child is done. Any other shape returns
    * true, so the caller finishes without running anything.
    */
   private boolean updateBranch(boolean condition, int key) {
      if(this.children != null && this.children.length == 2) {
         for(int index = 0; index < this.children.length; ++index) {
            if(this.children[index].actionType == 19 && condition) {
               this.children[index].update(key);
               return this.children[index].isDone();
            }

            if(this.children[index].actionType == 20 && !condition) {
               this.children[index].update(key);
               return this.children[index].isDone();
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * kind 1 turns on follow-the-leader and puts every follower on the leader's pixel position and
    * facing; any other kind only turns it off.
    */
   private void updateGroup() {
      this.done = 1;
      gameState.followLeader = this.kind == 1;
      if(gameState.followLeader) {
         for(int index = 1; index < gameState.party.length; ++index) {
            Player follower;
            (follower = gameState.party[index]).posX = gameState.party[0].posX;
            follower.posY = gameState.party[0].posY;
            follower.setDirection(gameState.party[0].getFacing());
            follower.setAnimating(false);
         }
      }
   }

   /**
    * Writes this node in the type 1 layout that read accepts, with a null name or text written as
    * an empty string and the optional fields controlled by the same count bits.
    */
   public final byte[] toBytes() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         try {
            out.writeByte(1);
            out.writeUTF(this.name == null?"":this.name);
            // toSignedByte mirrors the toUnsigned used by read, so ids up to 255 survive the round
            // trip.
            out.writeByte(GraphicsUtils.toSignedByte(this.targetId));
            out.writeByte(this.count);
            if((this.count & 1) != 0) {
               out.writeUTF(this.text == null?"":this.text);
            }

            if((this.count & 2) != 0) {
               out.writeByte(this.kind);
            }

            out.writeByte(this.slot);
            out.writeByte(this.mode);
            return buffer.toByteArray();
         } catch (Exception e) {
            throw e;
         } finally {
            GraphicsUtils.closeQuietly(buffer);
            GraphicsUtils.closeQuietly(out);
         }
      } catch (Throwable thrown) {
         // Any failure is rethrown unchanged without a checked throws clause.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * slot 0 adds player kind to the party and slot 1 removes it; any other slot, or a missing
    * player, does nothing.
    */
   private void snapGroup() {
      this.done = 1;
      Player member;
      if((member = gameState.getPlayer(this.kind)) == null) {
         return;
      }

      switch(this.slot) {
      case 0:
         gameState.addMember(member);
         break;
      case 1:
         gameState.removeMember(member);
         break;
      default:
         return;
      }

      // Followers snap to the leader's tile, so the pixel position is rounded down to a multiple
      // of 16.
      for(int index = 1; index < gameState.party.length; ++index) {
         Player follower;
         (follower = gameState.party[index]).posX = gameState.party[0].getTileX() << 4;
         follower.posY = gameState.party[0].getTileY() << 4;
         follower.setDirection(gameState.party[0].getFacing());
         follower.setAnimating(false);
      }

   }

   /**
    * The first frame shows the child names as a menu, then replaces this node's children with the
    * chosen option's children, which later frames run in order.
    */
   private void updateMenu(int key) {
      switch(this.progress) {
      case 0:
         if(this.children != null && this.children.length > 0) {
            String[] labels = new String[this.children.length];

            for(int index = 0; index < this.children.length; ++index) {
               labels[index] = this.children[index].name;
            }

            ChoiceMenu menu;
            (menu = new ChoiceMenu(labels, 4, 0, false)).run();
            int selected = menu.getSelectedIndex();
            if(this.children != null && this.children.length > 0) {
               // A selection outside the options clears the children, so advance returns true and
               // the node finishes on the next frame.
               if(selected >= 0 && selected < this.children.length) {
                  this.children = this.children[selected].children;
               } else {
                  this.children = null;
               }
            }

            ++this.progress;
            break;
         }

         this.done = 1;
         break;
      case 1:
         if(this.advance(key)) {
            this.done = 1;
         }
      default:
      }
   }

   /**
    * Steps the child at childIndex and returns true once the last child is done; for example with
    * three children it returns true on the frame the third one finishes. An empty list returns
    * true at once.
    */
   private boolean advance(int key) {
      if(this.children != null && this.children.length != 0 && this.childIndex < this.children.length) {
         ActionNode current;
         // A null child, left by an unreadable script entry, is skipped and costs one frame.
         if((current = this.children[this.childIndex]) == null) {
            ++this.childIndex;
            return false;
         }

         current.update(key);
         if(current.isDone()) {
            ++this.childIndex;
            if(this.childIndex >= this.children.length) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Copies the type 1 children into gameState.actions and clears their parent links, so root() on
    * them stops at the node itself; with none, actions becomes null.
    */
   private void collectTypeOneChildren() {
      if(this.children != null) {
         Vector dialogs = new Vector();

         for(int index = 0; index < this.children.length; ++index) {
            if(this.children[index].actionType == 1) {
               dialogs.addElement(this.children[index]);
            }
         }

         if(dialogs.size() > 0) {
            gameState.actions = new ActionNode[dialogs.size()];

            for(int index = 0; index < gameState.actions.length; ++index) {
               gameState.actions[index] = (ActionNode)dialogs.elementAt(index);
               gameState.actions[index].parent = null;
            }
         } else {
            gameState.actions = null;
         }
      } else {
         gameState.actions = null;
      }

      this.done = 1;
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast has no effect at run time because of type erasure, so the original throwable is
      // thrown as it is and callers can write throw rethrowUnchecked(...).
      throw (T) thrown;
   }

}
