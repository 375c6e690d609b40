package elements;

/**
 * Catalog of item names, stats and descriptions in the game.
 */

public final class ItemCatalog
{
  // names of items, shared by all types of items.
  public String[] itemNames =
      {
          "弯刀", "超合金剑", "战剑", "库雷利亚剑", "", // weapons
          "巨盾", "铁盾", "战盾", "库雷利亚盾", "", // shields
          "铁铠", "反射甲", "战甲", "库雷利亚甲", "", // armors
          "火焰魔法", "光源魔法", "返回魔法", "暂停魔法", "护盾魔法", // magics
          "精灵之衣", "鹰的雕像", "隼的雕像", "库雷利亚戒指", "悠闲戒指", // accessories
      };

  // attack and defense of weapons, shields and armors
  public int[][] itemStats =
      {
          { 20, 0 }, { 40, 0 }, { 60, 0 }, { 83, 0 }, { 0, 0 }, // weapons
          { 0, 12 }, { 0, 18 }, { 0, 26 }, { 0, 38 }, { 0, 0 }, // shields
          { 0, 15 }, { 0, 22 }, { 0, 32 }, { 0, 45 }, { 0, 0 }, // armors
      };

  // strings for description
  public String separator = "：";
  /**
   * Field initializers run top to bottom, so itemNames, itemStats, separator and statLabels must
   * stay above itemDescriptions, which concatenates them. statLabels[0] labels column 0 (attack)
   * and statLabels[1] labels column 1 (defense).
   */
  public String[] statLabels = { "攻击力 ", "防御力 " };

  // item descriptions, index matching itemNames
  public String[] itemDescriptions =
      {
          itemNames[0] + separator + statLabels[0] + itemStats[0][0] + "，由遥远的东方传来，具有美丽弯曲的刀刃。有着优美的线条及超群的切割力。",
          itemNames[1] + separator + statLabels[0] + itemStats[1][0] + "，由特殊的合金锻造，有惊人切断能力的剑。其明亮的刀刃同时兼具强韧及锐利。",
          itemNames[2] + separator + statLabels[0] + itemStats[2][0] + "，附有火炎护佑的金色长剑。刀身蕴含有恐怖的破坏力，并有如火焰一般的威力。",
          itemNames[3] + separator + statLabels[0] + itemStats[3][0] + "，使用克雷利亚打造的最强之剑。充满着魔力放出苍白光辉，再怎防御也毫无意义。",
          "", // shield
          itemNames[5] + separator + statLabels[1] + itemStats[5][1] + "，可以挡住半个身体的大型盾牌。使用起来相当耗体力，但是防御力十足。",
          itemNames[6] + separator + statLabels[1] + itemStats[6][1] + "，严选精良的钢铁所制造的。是一流的盾牌。能满足使用者所需要的防御力。",
          itemNames[7] + separator + statLabels[1] + itemStats[7][1] + "，夸耀防御力无双的金色盾。在这个盾前，任何的物理性攻击将完全无效。",
          itemNames[8] + separator + statLabels[1] + itemStats[8][1] + "，具有美丽花纹的库雷利亚之盾。给使用者女神的护佑，赐予绝大的防御力。",
          "", // armor
          itemNames[10] + separator + statLabels[1] + itemStats[10][1] + "，使用手工打造钢制成的铠。能覆盖大部分身体，虽然颇重，但防御力可是一流。",
          itemNames[11] + separator + statLabels[1] + itemStats[11][1] + "，使用特殊金属制造的铠甲。有光滑如镜的表面，几乎可以弹回所有的攻击。",
          itemNames[12] + separator + statLabels[1] + itemStats[12][1] + "，夸耀具有最高强度的金色铠甲。无论任何攻击，都无法对表面造成任何伤害。",
          itemNames[13] + separator + statLabels[1] + itemStats[13][1] + "，具有绝对防御力的库雷利亚铠甲。只有被女神所承认的人才能穿在身上。",
          "", // magic
          "火焰魔法：力量之神官拖霸所掌管的魔法。精神力化为火焰放出，将敌人烧尽的攻击魔法。",
          "光源魔法：光明之神官达比所掌管的魔法。能放出神圣光芒，对敌人致命伤害的魔法。",
          "返回魔法：大地之神官哈达而所掌管的魔法。可瞬间前往已知的村镇，是传送用的移动魔法。",
          "暂停魔法：时间之神官梅隆所掌管的魔法。将所有的时间完全的冻结起来的暂停魔法。",
          "护盾魔法：心灵神官法克特所掌管的魔法。以精神力制造出无法破坏结界的防御魔法。",
          "精灵之衣：传说中由精灵编织的衣服。能使受伤的身体获得休息，心灵恢复镇静。附加属性：静止站立在任何地方，都能持续恢复满生命值。",
          "鹰的雕像：碧绿的双眼发出锐利目光的鹰之雕像。被其眼光所捕捉的敌人绝对逃不掉。附加属性：增加魔法攻击力。",
          "隼的雕像：赤红的双眼发出锐利目光的隼之雕像。被其眼光看上的敌人绝对逃不掉。附加属性：增加物理攻击力。",
          "库雷利亚戒指：发出光辉的库雷利亚戒指。蕴含有神秘力量的戒指，能够受到女神的护佑。附加属性：增加闪躲的几率。",
          "悠闲戒指：上面镶有绿色宝石的戒指。戴在身上的人会觉得安心，使精神的消耗减缓。附加属性：降低魔法的消耗值。" };

  // names of fruits
  public String[] effectNames =
      { "攻击果实", "防御果实", "生命果实", "魔法果实" };

  // names of special items available in the game
  public String[] specialItemNames =
      {
          "神殿的钥匙", "水道的钥匙", "细语的耳环", "莉拉的贝壳", "通行证", "银的首饰", "金的首饰", "银之口琴", "黑珍珠", "圣杯",
          "幻梦的石像", "生命之药", "回归之翼", "玛鲁之花", effectNames[0], effectNames[1], effectNames[2], effectNames[3], };

  // names of accessories, some special items and fruits
  public final String[] magicAndFruitNames =
      {
          itemNames[20], itemNames[21], itemNames[22], itemNames[23], itemNames[24],
          specialItemNames[11], specialItemNames[13], effectNames[0], effectNames[1], effectNames[2], effectNames[3], ""
      };

  // item IDs
  public int[][] itemIds =
      {
          // first row: IDs matching magicAndFruitNames
          {
              29, 30, 31, 32, 33, // accessories
              61, 63,             // special items
              40, 41, 42, 43,     // fruits
              -1                  // padding to align with second row
          },

          // second row: all zero
          {
              0, 0, 0, 0, 0,      // accessories
              0, 0,               // special items
              0, 0, 0, 0, 0       // fruits
          }
      };
  
  /**
   * This is the shared text of the four fruit descriptions. It must stay above
   * specialItemDescriptions, whose initializer reads it.
   */
  private String fruitNote = "神秘的果实，吃了之后会给人无尽的力量。";
  
  // descriptions of special items
  public String[] specialItemDescriptions =
      {
          specialItemNames[0] + separator + "散发出微光的钥匙。除了特殊的地点，神殿中的门几乎都能打开。",
          specialItemNames[1] + separator + "上面有着薄薄锈蚀的铁质钥匙。可以打开位于神殿地下水道调整室的门。",
          specialItemNames[2] + separator + "具有集音能力的魔法耳环。无论是多么微小的声音，都能够听得到。",
          specialItemNames[3] + separator + "哈达特所交付不可思议的贝壳。无论在多远的距离，都可以与哈达特交谈。",
          specialItemNames[4] + separator + "前往神殿北部所需要的通行证。只要检查站的恶魔看到了它，就会升起栅栏。",
          specialItemNames[5] + separator + "中心发出青色宝玉光辉的首饰。在神殿内女神像前发出光芒引导前往神殿的本馆。",
          specialItemNames[6] + separator + "中心发出红色宝玉光辉的首饰。在神殿内女神像前发出光芒引导前往神殿的中枢。",
          specialItemNames[7] + separator + "蕾雅所持有的口琴。吹奏它所奏出的清澈曲调，具有驱赶邪恶魔力的功能。",
          specialItemNames[8] + separator + "漆黑的宝石，中心有火焰寄宿着。其光辉中蕴含着强大的魔力。",
          specialItemNames[9] + separator + "光之神官达比所持有的神圣法器。里面所盛装的清澄之水，具有破邪的效果。",
          specialItemNames[10] + separator + "刻有古代巫女摸样的石像。这个半身的石像，含有强大的净化之力。",
          specialItemNames[11] + separator + "持有者面临死亡时，产生复活奇迹的神秘之药。在这世上是独一无二的。",
          specialItemNames[12] + separator + "附有不可思议魔法能力的羽毛。曾经去过的地方，只要一瞬间就可以到达。",
          specialItemNames[13] + separator + "到处可以看到的桃色野花。具有相当浓厚的香气，能使紧张的心情放松。",
          effectNames[0] + separator + fruitNote + "增加攻击力",
          effectNames[1] + separator + fruitNote + "增加防御力",
          effectNames[2] + separator + fruitNote + "增加生命值",
          effectNames[3] + separator + fruitNote + "增加魔法值",
      };
  
  /**
   * Index i describes the same item as magicAndFruitNames[i] and itemIds[0][i]. The trailing empty
   * string pairs with the -1 padding, so all three rows keep twelve entries.
   */
  public final String[] magicDescriptions = new String[] {
      itemDescriptions[20], itemDescriptions[21], itemDescriptions[22], itemDescriptions[23], itemDescriptions[24], // accessories
      specialItemDescriptions[11], specialItemDescriptions[13], specialItemDescriptions[14],                          // some special items
      specialItemDescriptions[15], specialItemDescriptions[16], specialItemDescriptions[17],                          // fruits
      ""
  };
  
  // descriptions of items sold in the shop
  public String[] equippableDescriptions = new String[]
      {
        // weapons, shields and armors
        itemDescriptions[1], itemDescriptions[2], itemDescriptions[6], itemDescriptions[7], itemDescriptions[11], itemDescriptions[12],
        // wings
        specialItemDescriptions[12]
      };

  // names of items sold in the shop
  public String[] equippableNames = new String[]
      {
        itemNames[1], itemNames[2], itemNames[6], itemNames[7], itemNames[11], itemNames[12],
        specialItemNames[12]
      };

  // ids and prices of items available in the shop
  public int[][] shopPrices =
      {
          // first row: item IDs
          {
              13, 14, 17, 18, 21, 22, // weapons, shields, armors
              62                      // wings
          },

          // second row: prices
          {
              10000, 18000, 8000, 15000, 12000, 20000, // weapons, shields, armors
              100                                      // wings
          }
      };
  
  /**
   * Getter of bonus from items.
   * 
   * @param id ID of the item, value less than 15.
   * @return stat bonus, 0 for non-equippable items.
   */
  public final int getBonus(final int id)
  {
    // -1 marks an empty slot and carries no bonus.
    if (id == -1)
    {
      return 0;
    } 
    // Here id is a position in itemNames and itemStats, not an item ID of the kind getItemName
    // takes; e.g. 3 gives attack 83. Position 4 is a padding row and falls through to 0.
    if (id <= 3) // weapons
    {
      return this.itemStats[id][0];
    } 
    // Positions 9 and 14 are empty padding rows whose stats are {0, 0}, so they yield 0. For
    // example, 8 gives defense 38 and 13 gives 45.
    if ((id >= 5 && id <= 9) // shield
        || (id >= 10 && id <= 14)) // armor
    {
      return this.itemStats[id][1];
    } 
    // Positions 15 and up (magic and accessories) have no stat row, so the range checks above also
    // keep the itemStats index in bounds.
    return 0;
  }

  /**
   * Check if the item is held according to the game progress.
   * 
   * @param id ID of an item.
   * @return True if its slot is set; False otherwise.
   */
  public final boolean isEquipped(final int id)
  {
    // These are the five accessory IDs, 29 to 33. A slot value of -1 means the item is not held.
    if (id == itemIds[0][0] || id == itemIds[0][1] || id == itemIds[0][2] || id == itemIds[0][3] || id == itemIds[0][4]) // accessories
    {
      if (GameProgress.itemSlots[GameProgress.slotIndex(id)] != -1)
      {
        return true;
      }
    } else if (id == itemIds[0][5])
    {
      // ID 61 is read from a fixed storeSlots position (id - 50) rather than through slotIndex.
      if (GameProgress.storeSlots[11] != -1)
      {
        return true;
      }
    } else if (id == itemIds[0][10])
    {
      // itemIds[0][10] is ID 43, the last fruit, and it is read from storeSlots[17] (id - 26).
      if (GameProgress.storeSlots[17] != -1)
      {
        return true;
      }
    } else if (id == itemIds[0][6] || id == itemIds[0][7] || id == itemIds[0][8] || id == itemIds[0][9])
    {
      // ID 63 sits at id - 50, the fruits 40 to 42 at id - 26.
      if (GameProgress.storeSlots[id == 63 ? id - 50 : id - 26] != -1)
      {
        return true;
      }
    }
    // This is reached when no branch matches or the matching slot holds -1.
    return false;
  }
  
  /**
   * Get the name of an item, a fruit or a special item.
   * 
   * @param itemID ID of the item; 12 to 33, 40 to 43 or 50 to 63.
   * @return Name of the item; empty string for invalid IDs.
   */
  public final String getItemName(final int itemID)
  {
    // IDs map onto itemNames by skipping its padding entries: 12-15 to 0-3, 16-19 to 5-8, 20-23 to
    // 10-13, 24-33 to 15-24. For example, 17 gives position 6, and accessory ID 29 gives 20,
    // matching itemIds.
    if (itemID >= 12 && itemID <= 33)
    {
      if (itemID >= 12 && itemID <= 15) // weapons
      {
        return this.itemNames[itemID - 12];
      } 
      if (itemID >= 16 && itemID <= 19) // shields
      {
        return this.itemNames[itemID - 11];
      } 
      if (itemID >= 20 && itemID <= 23) // armors
      {
        return this.itemNames[itemID - 10];
      } 
      if (itemID >= 24 && itemID <= 33) // magics and accessories
      {
        return this.itemNames[itemID - 9];
      } 
    } else if (itemID >= 40 && itemID <= 43)
    {
      // 40-43 are the fruits, the same IDs itemIds lists after the accessories and special items.
      return this.effectNames[itemID - 40];
    } else if (itemID >= 50 && itemID <= 63)
    {
      if (itemID >= 50 && itemID <= 63)
      {
        // Only indices 0-13 are reached. For example, 62 gives 12, the wings sold in the shop, and
        // 61 gives 11, as listed in itemIds.
        return this.specialItemNames[itemID - 50];
      } 
    }
    // This includes IDs below 12, 34-39, 44-49 and above 63.
    return ""; // IDs outside the known ranges
  }
  
  /**
   * Check if a shop item is held according to the game progress.
   * 
   * @param id ID of an item.
   * @return True if its slot is set; False otherwise.
   */
  public final boolean isAvailable(final int id)
  {
    // These six IDs map through getItemName to itemNames 1, 2, 6, 7, 11 and 12, in the same order
    // as equippableNames and equippableDescriptions.
    if (id == this.shopPrices[0][0] || id == this.shopPrices[0][1] || id == this.shopPrices[0][2] || id == this.shopPrices[0][3] || id == this.shopPrices[0][4] || id == this.shopPrices[0][5]) // weapons, shields, armors
    {
      if (GameProgress.itemSlots[GameProgress.slotIndex(id)] != -1)
      {
        return true;
      }
    } else if (id == this.shopPrices[0][6]) // wings
    {
      // 12 is 62 minus 50, the offset getItemName uses to find the wings in specialItemNames.
      if (GameProgress.storeSlots[12] != -1)
      {
        return true;
      }
    }
    return false;
  }
}
