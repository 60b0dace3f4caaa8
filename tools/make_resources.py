#!/usr/bin/env python3
"""Writes the game's placeholder resources under src/main/resources: blank images (.mpng in
PackedImage's layout, PNG), empty .ct/.cs animations, PKG0 containers, a one-note-less MIDI and
the smallest data files the loaders accept. None holds art, text or data of the original game.
Run: python3 tools/make_resources.py"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

def put(name, data):
    path = os.path.join(ROOT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)

def s2(*v): return b"".join(struct.pack(">h", x) for x in v)
def s4(*v): return b"".join(struct.pack(">i", x) for x in v)
def u1(*v): return bytes(v)
def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b

def mpng(w=143, h=144):
    # header, width, height, one transparent palette entry, pack mode 0 (all pixels 0), no data
    return s4(0, w, h, 1, 0) + u1(0) + s4(0)

def png(w=1, h=1):
    raw = b"".join(b"\0" + b"\0\0\0\0" * w for _ in range(h))
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

def ct(groups=64, anims=80, steps=1):
    # no sheets, no frames, kind 0, byte ids; empty groups; each animation steps on groups 0, 1, ...
    return (utf("CartoonEditV1.0.0") + u1(0) + s2(0) + u1(0) + u1(0) + s2(groups) + s2(0) * groups
            + s2(anims) + (s2(steps) + b"".join(s2(k) + u1(0) + s2(1) + s2(0) for k in range(steps))) * anims)

def cs():
    # three empty remap tables: the outfit changes 0..2 that GameData.applyEffect asks for
    return utf("CartoonEditV1.0.0") + u1(3) + u1(0) * 3

def pkg(entries):
    head = utf("PKG0") + s4(len(entries))
    for name, blob in entries:
        head += utf(name) + s4(len(blob))
    return head + b"".join(blob for _, blob in entries)

# one note of eight beats (four seconds at the default tempo), so a looping player restarts seldom
MIDI = (b"MThd" + s4(6) + s2(0, 1, 96) + b"MTrk" + s4(13)
        + b"\x00\x90\x3c\x40" + b"\x86\x00\x80\x3c\x00" + b"\x00\xff\x2f\x00")

def grid(rows):
    # short grid: rows, columns, cells
    return s2(len(rows), len(rows[0]) if rows else 0) + b"".join(s2(*r) for r in rows)

def text_grid(rows):
    return s2(len(rows), len(rows[0])) + b"".join(utf(c) for r in rows for c in r)

def rows(rs):
    # count, then each row: length, shorts
    return s2(len(rs)) + b"".join(s2(len(r), *r) for r in rs)

# every resource the built code names literally (data tables are written below)
NAMED = [
    "2010.mpng", "5key_1.mpng", "LOGO-32.mpng", "MapCompass.ct", "MapCompass.pkg",
    "Map_01_1.mpng", "Map_04_1.mpng", "NPC.ct", "UI.ct", "YD1.ct", "anqi.ct", "anqi_1.mpng",
    "bianlang.ct", "bianlang_1.mpng", "bianshen.ct", "bianshen.mpng", "biantao.ct",
    "biantao_1.mpng", "biaoqing.ct", "biaoqing_0_1.mpng", "biaoqing_1.mpng", "boluodawang.ct",
    "boluodawang_0_1.mpng", "box1_1.mpng", "box_1.mpng", "city_JingCheng.MID",
    "city_KuangDong.MID", "city_KunLun.MID", "city_QingYun.MID", "city_YueJiaZhen.MID",
    "cunpan.ct", "cunpan.mpng", "deng.ct", "deng.mpng", "dengguang_0_1.mpng",
    "duihuajiao_A_1.mpng", "duihuajiao_B_1.mpng", "effect_biaoqing.ct", "effect_fadong.ct",
    "effect_fadong_1.mpng", "effect_huo.ct", "effect_huo_1.mpng", "effect_lei.ct",
    "effect_lei_1.mpng", "effect_wounded.ct", "effect_wounded_1.mpng", "end_1.MID", "exit1.png",
    "exit2.png", "feifei.ct", "feifei_0_1.mpng", "fengmian.ct", "fengwu.ct", "fengwu_1.mpng",
    "fire.MID", "fire/UI016_1.mpng", "fire/UI_Fight_HeadATB_huang_1.mpng",
    "fire/UI_Fight_HeadATB_wenhui_1.mpng", "fire/UI_Fight_HeadATB_xu_1.mpng",
    "fire/anjian_1.mpng", "fire/black30_1.mpng", "fire/black50_1.mpng",
    "fire/hpTiaoEnemy_1.mpng", "fire/hpTiao_1.mpng", "fire/jiao_1.mpng", "fire/jihuo_1.mpng",
    "fire/kuang_1.mpng", "fire/mianyi_1.mpng", "fire/mpTiao_1.mpng", "fire/over_1.mpng",
    "fire/select_1.mpng", "fire/shuxing_bing_1.mpng", "fire/shuxing_huo_1.mpng",
    "fire/shuxing_lei_1.mpng", "fire/shuxing_wu_1.mpng", "fire/shuzi_1_1.mpng",
    "fire/shuzi_1b_1.mpng", "fire/shuzi_2_1.mpng", "fire/shuzi_2b_1.mpng", "fire/shuzi_3_1.mpng",
    "fire/shuzi_3b_1.mpng", "fire/shuzi_4_1.mpng", "fire/shuzi_4b_1.mpng", "fire/shuzi_5_1.mpng",
    "fire/shuzi_5b_1.mpng", "fire/wenzi_4_1.mpng", "fire/white50_1.mpng", "fire/win_1.mpng",
    "fire/xiaoshuzi_1.mpng", "fire/xpTiao_1.mpng", "fire/xuanzekuang_1.mpng",
    "fire/zhandouui1_1.mpng", "fire/zuojian_1.mpng", "fire_1.mpng", "fou.png", "ftf.png",
    "futai1.png", "futai2.png", "gou.ct", "gou.pkg", "guaiwu_0_1.mpng", "guang.ct", "guang.mpng",
    "hama.ct", "hama_0_1.mpng", "head/feifei_1.mpng", "head/hama_1.mpng", "head/huayao_1.mpng",
    "hehua.ct", "hehua.pkg", "hua.ct", "hua.pkg", "huang.cs", "huang.ct", "huang_0_1.mpng",
    "huayao.ct", "huayao_0_1.mpng", "huayuzhen.ct", "huayuzhen_1.mpng", "hudie.ct", "hudie.pkg",
    "hui.cs", "hui.ct", "hui_0_1.mpng", "huo.ct", "huo_1.mpng", "huoba.ct", "huoba.pkg",
    "huohu.ct", "huohu_0_1.mpng", "huoyan.ct", "huoyan_0_1.mpng", "ji.ct", "ji.pkg",
    "jiangshi.ct", "jiangshi_0_1.mpng", "jiantou0.ct", "jiantou0.pkg", "jiao_1.mpng",
    "jiguan.ct", "jiguan.pkg", "jihuobiaozhi_1.mpng", "juqi.ct", "juqi_1.mpng", "kuiyao.ct",
    "kuiyao_0_1.mpng", "lazhu.ct", "lazhu.pkg", "lei.ct", "lei_1.mpng", "liaori.ct",
    "liaori_0_1.mpng", "mainlogo.png", "maoqiu.ct", "maoqiu_0_1.mpng", "map_07_1.mpng",
    "map_08_1.mpng", "men.ct", "men.mpng", "menu.MID", "music-ico_1.mpng", "music_on-off_1.mpng",
    "niaoren.ct", "niaoren_0_1.mpng", "night_1.mpng", "npc_0_1.mpng", "penghuo.ct",
    "penghuo.pkg", "pintu_0_1.mpng", "pubu.ct", "pubu.mpng", "sanjiao_1.mpng", "shenv.ct",
    "shenv_0_1.mpng", "shezhi-01_1.mpng", "shezhi-02_1.mpng", "shezhi-03_1.mpng",
    "shezhi-04_1.mpng", "shezhi-05_1.mpng", "shuiliao.ct", "shuiliao_1.mpng", "skillbing.ct",
    "skillbing_1_1.mpng", "sound1.mid", "tiao.mpng", "tuzi.ct", "tuzi.mpng", "ui.pkg",
    "w_1_1.mpng", "w_2_1.mpng", "w_3_1.mpng", "wu02_1.mpng", "xing.ct", "xing_0_1.mpng", "xu.cs",
    "xu.ct", "xu.pkg", "xuanbing.ct", "xuanbing_1.mpng", "xuanzhemobiao_1.mpng", "xuehunji.ct",
    "xuehunji_0_1.mpng", "xuetiao-touxiang_1.mpng", "yingzi_1.mpng", "yjdm.ct", "yjdm.pkg",
    "yjpl.ct", "yjpl.pkg", "yjqp.ct", "yjqp.pkg", "yjsk.ct", "yjsk.pkg", "youjian_1.mpng",
    "yujian_1.mpng", "yujiandan.ct", "yujianqun.ct",
]
UI_PKG = [
    "+_1.mpng", "__1.mpng", "bantou_1.mpng", "digital_1.mpng", "duihao_1.mpng", "fanhui_1.mpng",
    "hand_1.mpng", "jiao_1.mpng", "map_06_1.mpng", "mingzi_1.mpng", "money_1.mpng",
    "properties-bing_1.mpng", "properties-huo_1.mpng", "properties-lei_1.mpng", "ui001_1.mpng",
    "ui001_1_1.mpng", "ui001_2_1.mpng", "ui001_3_1.mpng", "ui001_4_1.mpng", "ui001_5_1.mpng",
    "ui001_6_1.mpng", "ui001_7_1.mpng", "ui001_8_1.mpng", "ui001_shipin_1.mpng",
    "ui001_yifu_1.mpng", "ui005_1.mpng", "ui006_1.mpng", "ui009-jiatou1_1.mpng",
    "ui009-jiatou2_1.mpng", "ui009-jiatou3_1.mpng", "ui_toubu_1.mpng", "wenzi_1_1.mpng",
    "wenzi_3_1.mpng", "wenzi_3b_1.mpng", "xing_1.mpng", "xuetiao_1.mpng",
    "zhuangbei_jiandou2_1.mpng", "zhuangbei_jiandou_1.mpng",
]

def images_and_animations():
    for name in NAMED:
        ext = name.rsplit(".", 1)[1]
        if ext == "mpng":
            put(name, mpng())
        elif ext == "png":
            put(name, png())
        elif ext == "ct":
            put(name, ct(steps=2 if name == "jiantou0.ct" else 1))
        elif ext == "cs":
            put(name, cs())
        elif ext in ("MID", "mid"):
            put(name, MIDI)
        elif ext == "pkg" and name != "ui.pkg":
            put(name, pkg([]))
    put("ui.pkg", pkg([(n, mpng()) for n in UI_PKG]))
    for i in range(5):
        put("splashImage%d.png" % i, png())
    for i in range(2):
        put("logo_%d.png" % i, png())
    for k in range(6):
        put("Fight_beijing-%d_1.mpng" % k, mpng())
        put("Fight_beijingB-%d_1.mpng" % k, mpng())
    floors = [[0], [0, 1, 2, 3, 4, 5], [0, 1, 2, 3, 4, 5, 6], [0, 1], [0], [0, 1, 2], [0], [0, 1], [0]]
    for map_id, ids in enumerate(floors):
        for k in ids:
            put("map%d/floor_%d_1.mpng" % (map_id, k), mpng(144, 144))
        put("map/map_%d.ct" % map_id, ct())
        put("map/map_%d_0_1.mpng" % map_id, mpng())

EQUIPMENT = [4011, 4311, 4111, 4211, 4411, 4410, 4012, 4013, 4015, 4022, 4023, 4024, 4042, 4043, 4044,
             4112, 4113, 4115, 4162, 4163, 4164, 4165, 4166, 4167, 4212, 4213, 4214, 4262, 4263, 4264,
             4265, 4266, 4312, 4313, 4314, 4315, 4316, 4362, 4363, 4364, 4365, 4366, 4367, 4412, 4413,
             4414, 4415, 4416, 4462, 4463, 4464, 4465, 4466, 4470, 4471, 4472, 4473, 4474]
ITEMS = [6006, 6007, 6008, 6009, 6201, 6202, 6203, 6204, 6205, 6206, 6208, 6209, 6210, 6212, 6213, 6214,
         6219, 6220, 6221, 6222, 6301, 6302]
SKILLS = [2201, 2202, 2203]
SCENES = range(33)

def tables():
    put("roledata/zhuangbei.dat", grid([[i, 10, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2] for i in EQUIPMENT]))
    put("roledata/daoju.dat", grid([[i, 10, 20, 1, 1, 1, 1, 1, 1, 1, 1, 1] for i in ITEMS]))
    put("roledata/zhuangbei_string.dat", text_grid([["Gear %d" % i, "Gear", "-"] for i in EQUIPMENT]))
    put("roledata/daoju_string.dat", text_grid([["Item %d" % i, "Item", "-"] for i in ITEMS]))
    put("roledata/RoleSkill_string.dat", text_grid([["Skill %d" % i, "Skill", "-"] for i in SKILLS]))
    put("roledata/RoleMoFa_string.dat", text_grid([["Spell %d" % i, "Spell", "-"] for i in SKILLS]))
    put("roledata/RoleSkill.dat", grid([[i, 6, 10, 5, 1, 1, 1, 1, 1, 1] for i in SKILLS]))
    put("roledata/RoleFashu.dat", grid([[i, 6, 10, 5, 1, 1, 1, 1, 1, 1] for i in SKILLS]))
    put("roledata/xiaoguo.dat", grid([[i, 1, 0, 3] for i in range(24)]))
    # hero rows: attack, accuracy, defence, evasion, speed, life and magic (per level, base),
    # three branch levels, experience per level and base
    put("roledata/RoleProperties.dat", grid([[h, 2, 20, 1, 80, 5, 5, 1, 10, 10, 100, 5, 30, 1, 1, 1, 10, 20]
                                             for h in range(3)]))
    # enemy rows: column 14 is the one-based row of the drop table (diaobao) or -1 (GameCanvas.rollDrops)
    put("roledata/EnemyProperties.dat", grid([[t, 0, 0, 1, 8, 2, 5, 2, 30, 0, 0, 0, 0, 0, t + 1, 0, 1, 1, 0, 0,
                                               0, 0, 0] for t in range(50)]))
    put("roledata/diaobao.dat", grid([[t, 5, 10, -1, 0] for t in range(50)]))

def map_file(size=20):
    cells = size * size
    head = utf("MAP2DV1.0.0") + utf("") + u1(2)
    floor = u1(0x10) + s2(0) + s2(0, 0) + s2(size, size) + s2(24, 24) + bytes(cells)
    # walk layer (TileMap.isBlockedCell): 0 walks, 1..10 block; a blocked border round the map
    walk = u1(0x30) + s2(0) + s2(0, 0) + s2(size, size) + s2(24, 24) + bytes(
        1 if r in (0, size - 1) or c in (0, size - 1) else 0 for r in range(size) for c in range(size))
    return head + floor + walk

def script(gate, rows_, strings):
    marker = utf("text") + s2(len(strings)) + b"".join(utf(s) for s in strings) if strings else utf("null")
    return s2(len(gate + rows_)) + b"".join(s2(len(r), *r) for r in gate + rows_) + marker

def scenes():
    for n in SCENES:
        put("map_%d.map" % n, map_file())
        # event 0: talk to the NPC (leader in action 20 near it); event 1: step on tile (9, 8) once
        talk = script([[-1, 0, 1], [2, 7 * 24, 8 * 24, 40], [1], [0, -1], [0]],
                      [[-1, 0, -1, -1, -1, 0, 1], [-100]], ["NPC", "Hello."])
        step = script([[1, 0, 1], [3, 9, 8], [-100]],
                      [[-1, 0, -1, -1, -1, 0, 1], [-100], [1]], ["Sign", "A trigger."])
        put("juqing_%d.dat" % n, s2(2) + talk + step + s2(2))
        put("NPC_%d.dat" % n, rows([[1, 103, -1, -1, 7, 8, 0, 0]]))
        put("things_%d.dat" % n, rows([]))
        # one exit: tiles (5,15) (6,15) (7,15) lead to the next scene, arriving at (5, 3)
        put("exit_%d.dat" % n, grid([[5, 15, 6, 15, 7, 15, (n + 1) % 33 if n != 13 else 0, 5, 3, 0, 0, 0]]))
        put("enemy_%d.dat" % n, s2(1, 3) + s2(1) + s2(1, 12, 12, 12, 14, 14, 12))

if __name__ == "__main__":
    images_and_animations()
    tables()
    scenes()
