/*
 * Holds the game's fixed Chinese interface text, plus two loading-screen images, as static fields.
 * Callers pick entries by array position, so the numbered comments beside entries are the indices
 * to use. The images are loaded through Util.loadImage when the class is initialised, which
 * happens on the first access to any of its fields. sceneMessage is not final, so it can be
 * reassigned at run time.
 */
package tools;

import javax.microedition.lcdui.Image;

public final class GameStrings 
{
	//读取中的精灵图片,此处为读取字样精灵图片
	public  static final Image loadingImage = Util.loadImage("/load.png");
	/**
	 * Static fields initialise in declaration order, so this load runs just after loadingImage.
	 */
	public  static final Image loadingWordImage = Util.loadImage("/loadWord.png");
	/****************************** 其它字符串 ******************************/	
	//场景不能存档的字符串
	public static String sceneMessage = "此场景不能存档";
	
	//地图名称
	public final static String[] mapNames =
	{
		//村
			"拉米亚村","哈达特的家","古雷翁的家","隆雷姆的道具店","玛莉亚的家","布利兹的家","哥特的家",
		//天空神殿
			"神殿哈达尔管区","神殿梅隆管区","神殿拖霸管区","神殿法特克管区",
		//下水道
			"下水道东部","下水道西部","下水道中部",
		//神殿	
			"神殿本馆东","神殿本馆西","神殿王宫","钟楼","神殿中枢隧道",
		//洞窟
			"德鲁加","达雷斯","下水道东部","下水道西部","下水道中部",
		//其它	
			"女神王宫","教学关"
	};
	
	// "选择菜单"的字符串
	public final static String[] toggleOptions =
	{
			"开",
			"关",
			"设   置",
	};
	
	/****************************** 游戏开始画面 ******************************/
	// 游戏开始菜单的字符串
	public final static String[] menuItems = 
	{ 
			"任务日志", 		// 0
			"声音" , 				// 1
			"游戏帮助",	 		// 2
			"信息", 	 		// 3
			"查看地图", 	 	// 4
			"继续游戏", 	 	// 5
			"返到菜单", 		// 6
	};
	
	/****************************** 游戏状态画面 ******************************/
	// 状态画面的字符串
	public final static String[] statusLabels = 
	{
		"人物头像", 
			"怪物头像",
		"生命值", 
			"魔法值",
		"怪物生命值",
			"攻击力",
		"防御力", 
			"等级",
		"金币", 
			"经验条",
	};
	
	/****************************** 关于画面 ******************************/
	public final static String[] aboutTexts = 
	{ 
			"关  于", 			// 0
			"样例工作室出品" , 	// 1
			"客服电话：", 	 // 2
			"000-00000000", 	 // 3
			"Email:", 		 // 4
			"help@studio.example", // 5
			"范例团队制作" , 	 // 6
			
	};

	/**
	 * Has ten entries; the readable messages occupy indices 0 to 7, with index 7 being the
	 * sealed-magic message.
	 */
	public final static String[] errorMessages = 
	{
		/************************错误信息*********************/
			"无地图", 		// 0
			"没有<神界之仗>", 	// 1
			"物品不足" , 	 	// 2
			"魔法值不足" , 	// 3
			"非战斗区域", 	 	// 4
			"请<激活魔法技能>", 	 	// 5
			"无法使用",  // 6
			"魔法被封印",
		
		"",
		""

	};
	
	
	/**
	 * Has sixteen entries, indexed 0 to 15, so any chosen index must stay below 16; entries 12 to
	 * 15 describe the keys 1, 3, 5 and 7, matching helpTexts.
	 */
	public final static String[] tipMessages = 
	{
		 "多准备些药品，你的战斗会更轻松。",//0
		 "站在阳光下可以恢复生命，黑暗中就不能了。",//1
		 "精灵之衣能让你在任何地方都能恢复生命。",//2
		 "商城中的商品能让你的战斗更轻松。",//3
		 "多跟村子中的村民对话，你能得到更多情报。",//4
		 "游戏的魅力不光是战斗，剧情也是很有趣的。",//5
		 "避免在正面撞击敌人，这样你能受到更小的伤害。",//6
		 "要及时更新武器，以及锻炼自己的等级。",//7
		 "带有叹号的村民会给予任务。",//8
		 "移动中不能使用技能魔法",//9
		 "如果是初次游戏,请查看游戏帮助",//10
		 "背包中也可以使用药剂",//11
		 "按键 1 能使用补血药剂",//12
		 "按键 3 能使用魔法药剂",//13
		 "按键 5 能使用攻击魔法",//14
		 "按键 7 能隐藏信息提示"//15
	};
	
	
	/****************************** 游戏帮助画面 ******************************/
	//帮助目次字符串
	public final static String[] helpTitles = 
	{
		"操作介绍",
		"游戏介绍",
		"游戏规则",
		"游戏界面"
	};
	/**
	 * Flat list of 23 lines, grouped by 「」 headings: numeric keys at 0–8, direction keys at 9–16,
	 * tips at 17–20, and two story paragraphs at 21 and 22.
	 */
	public final static String[] helpTexts = 
	{
		"「数字键说明」",
		"2：向上移动",
		"8：向下移动",
		"4：向左移动",
		"6：向右移动",
		"5：确定/魔法",
		"1：补充生命值",
		"3：补充魔法值",
		"7：显示信息提示",
		"「方向键说明」",
		"上：向上移动",
		"下：向下移动",
		"左：向左移动",
		"右：向右移动",
		"中键：确定/魔法",
		"左软键：菜单",
		"右软键：返回",
		
		"「游戏小常识」",
		"背包里也可以使用药品",
		"移动中不能使用技能魔法",
		"带有叹号的村民会给予任务",
		
		"      消灭掉法特克的亚特鲁终于完成使命得到了6册永恒之书，本以为事情就这样结束了，想要回去找菲娜的时候，突然出现的一个神秘的光柱，把他带到了神秘的永恒王国。哎，勇士怎么可能休息呢，新的挑战正在迎接着我们的红发少年，这次幕后的黑手又是谁呢？菲娜和蕾雅她们还好吗？一切的谜团等待着一一解开。",
		"      由您扮演游戏中的主角「亚特鲁」，突破了重重难关，最终消灭敌人，挽救了世界。"
	};
	
}
