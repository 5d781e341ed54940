#!/usr/bin/env python3
"""Writes the resource packs into src/main/resources (their layout is in README.md).

Python 3 standard library only. Run from anywhere:  python3 tools/make_packs.py
Formats: pack container, text entry, sprite entry, map triplet and record framing, all
little-endian (u16/u32/s16). Art is blank placeholder boxes; text is plain English below.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- text table (pack "/EN" entry 0)
# One id per line: "<id> <text>". "\n" in a text is a line break; %0 / %1 are filled in by the code;
# a text in double quotes keeps its leading/trailing spaces.
TEXTS = r"""
0 Select
1 OK
2 Back
3 Yes
4 No
5 Start
6 Yes
7 No
8 Pause
9 Menu
10 Next
11 Change
12 Turn sound on?
13 Sound
14 Music
15 On
16 Off
17 Loading...
18 Please wait
19 Press 5 or FIRE to start
20 Quit the game?
21 Quit
22 Restart this level?
23 Restart
24 How to play
25 Help
26 More games are not available in this version.
27 Info
28 Skill
29 Easy
30 Normal
31 Hard
32 Skill level
33 Choose skill
34 Level select
35 Well done!
36 Congratulations!
37 A tower defence game
38 Main menu
39 Play
40 Levels
41 More games
42 Game store
43 Extras
44 Rankings
45 Records
46 Top scores
47 More
48 Help
49 Guide
50 About
51 Credits
52 Exit
53 Back
54 Tutorial
55 Towers
56 Enemies
57 Settings
58 Reset data
59 Vibration
60 Controls
61 Erase all progress?
62 All progress erased.
63 Saved
64 Saving...
65 Locked
66 Unlocked
67 Cleared
68 New
69 Done
70 Open
71 Level
72 Stage
73 level
74 levels
75 Meadow, stage 1
76 Canyon, stage 1
77 Swamp, stage 1
78 Fortress, stage 1
79 Meadow, stage 2
80 Canyon, stage 2
81 Swamp, stage 2
82 Fortress, stage 2
83 Meadow, stage 3
84 Canyon, stage 3
85 Swamp, stage 3
86 Fortress, stage 3
87 Stage 1
88 Stage 2
89 Stage 3
90 Stages
91 Gun tower
92 Cannon
93 Frost tower
94 Rocket tower
95 Laser tower
96 Mortar
97 Scout
98 Airstrike
99 Guardian
100 Boss
101 Paused
102 Hold
103 Continue
104 New game
105 Resume
106 Shop
107 Restart
108 Save before leaving?
109 Quit to the main menu?
110 Game saved.
111 Waves on hold
112 Press 5 or FIRE to continue
113 Tower defence\nVersion %0\n\nControls\n2 4 6 8 or arrows: move\n5 or FIRE: select\nLeft soft key: hold waves\nRight soft key: pause\n*: special power\n#: build grid\n0: bonus mode\n\nArt and sound are placeholders.
114 Attack
115 Defence
116 Speed
117 Price
118 Range
119 Damage
120 Upgrade
121 Sell
122 Build
123 Cancel
124 Buy
125 Gold
126 Lives
127 Score
128 Wave
129 Time
130 Bonus
131 Kills
132 Best
133 Total
134 Rank
135 Page
136 Nothing new
137 Gun tower
138 Cannon
139 Frost tower
140 Rocket tower
141 Laser tower
142 Mortar
143 New tower
144 New high score!
145 "Score: "
146 Unlocked:
147 Level complete
148 $
149 Max
150 Wave
151 "Next wave in "
152 "Wave bonus "
153 Wave %0
154 Score
155 Wave
156 Lives
157 Bonus mode unlocked! Press 0 during play to switch it on or off.
158 You can change this later in Settings.
159 Quick and cheap. Fires at one invader at a time.
160 Slow, heavy shots that also hurt invaders close by.
161 Chills invaders so they walk slower.
162 Long range rockets, good against tough invaders.
163 A steady beam that burns through armour.
164 Lobs shells over a wide area.
165 A fast helper that runs out to meet the invaders.
166 Press * when ready, pick a spot and bombs fall there.
167 Blocks the road and holds invaders back for a while.
168 Walker
169 Runner
170 Brute
171 Flyer
172 Shield
173 Swarm
174 Tank
175 Healer
176 Ghost
177 Warlord
178 The common invader. Slow and weak alone.
179 Very fast but easy to knock down.
180 Big and tough. Takes many hits.
181 Flies straight over the map.
182 Carries a shield that blocks the first hits.
183 Comes in large groups.
184 Heavy armour. Use strong towers.
185 Heals the invaders around it.
186 Hard to see until it is close.
187 The leader. Very tough and worth lots of gold.
188 Not found yet. Keep playing to discover it.
189 Invaders march along the road toward your base.
190 Build towers beside the road to stop them.
191 If 20 invaders get through, the level is lost.
192 Move the cursor with 2 4 6 8 or the arrow keys.
193 Press 5 on an empty tile and pick a tower.
194 Towers cost gold. Every invader you stop pays gold.
195 Press 5 on a tower to upgrade or sell it.
196 Upgrades make a tower stronger.
197 Selling pays back part of the price.
198 New invaders appear from here on. See Help, Enemies.
199 Build near bends: towers there fire for longer.
200 Tough waves ahead. Upgrade your best towers early.
201 Press the left soft key to hold the waves.
202 Press it again to send the next wave early.
203 Early waves pay a bigger bonus.
204 Tip: build near the start of the road.
205 Tip: mix different towers.
206 Tip: upgrade before you build more.
207 Tip: keep some gold for emergencies.
208 Tip: fast invaders slip past slow towers.
209 Tip: frost towers help every other tower.
210 Tip: mortars cannot hit what is too close.
211 Tip: rockets reach far across the map.
212 Tip: lasers work well on armour.
213 Tip: sell towers that are out of reach.
214 Tip: watch the arrows at the screen edge.
215 Tip: the banner shows the next invaders.
216 Tip: hold the waves while you build.
217 Tip: send waves early for more bonus.
218 Tip: check the rankings for your best runs.
219 Tip: try a higher skill for more challenge.
220 Tip: cleared stages can be played again.
221 Tip: press # to see where you can build.
222 Tip: you cannot block the road completely.
223 Tip: flyers ignore the road.
224 Tip: shields break after a few hits.
225 Tip: stop healers first.
226 Tip: swarms need towers that hit many.
227 Tip: tanks need heavy towers.
228 Tip: ghosts appear late; be ready.
229 Tip: the warlord comes last.
230 Tip: lives are shown at the top right.
231 Tip: gold is shown at the top left.
232 Tip: the wave count is at the top.
233 Tip: pause any time with the right soft key.
234 Tip: your game is saved when you quit.
235 Tip: continue a saved game from the menu.
236 Tip: new towers unlock as you win.
237 Tip: the tower guide shows every stat.
238 Tip: the enemy guide fills in as you play.
239 Tip: special powers need time to charge.
240 Tip: use the special power in a pinch.
241 Tip: bends in the road are good spots.
242 Tip: long straight roads suit rockets.
243 Tip: place frost towers at the entrance.
244 Tip: keep towers away from dead ends.
245 Tip: upgrades cost less than new towers.
246 Tip: selling gives back part of the price.
247 Tip: watch your gold before each wave.
248 Tip: the last waves are the hardest.
249 Tip: plan your road defence early.
250 Tip: towers fire at the nearest invader.
251 Tip: spread towers along the road.
252 Tip: group towers at choke points.
253 Tip: protect the base with a last line.
254 Tip: each stage has its own layout.
255 Tip: every place has three stages.
256 Tip: clear a row to open the next.
257 Tip: try every tower at least once.
258 Tip: cheap towers add up quickly.
259 Tip: some invaders come in pairs.
260 Tip: bosses take many hits.
261 Tip: hold a wave to catch your breath.
262 Tip: the countdown shows the next wave.
263 Tip: bonus mode is for experts.
264 Tip: a full bar means the power is ready.
265 Tip: read the help pages for more.
266 Tip: sound can be turned off in Settings.
267 Tip: vibration can be turned off too.
268 Tip: have fun defending!
269 Welcome! Build towers along the road to stop the invaders.
270 Meadow: open fields and one long road.
271 Gun towers are cheap. Build plenty early.
272 Stop the invaders before they reach the barn.
273 Win here to unlock a new tower.
274 Locked: clear %0 more %1 in the row above.
275 Meadow 2: the road splits in two.
276 Cover both roads before the second wave.
277 Runners join the attack here.
278 Frost towers slow the runners down.
279 Locked: clear %0 more %1 in the row above.
280 Meadow 3: the last stand in the fields.
281 Brutes take many hits. Upgrade early.
282 Keep a line of towers near the barn.
283 Hold the waves if you need more time.
284 Locked: win the first stage of this row.
285 Canyon: a narrow road between rocks.
286 Narrow roads are good for cannons.
287 Flyers cross the canyon walls.
288 Rockets reach far down the canyon.
289 Locked: win the first stage of this row.
290 Canyon 2: the road winds back and forth.
291 Towers on the bends fire for longer.
292 Shields block the first hits.
293 Lasers cut through shields.
294 Locked: win the first stage of this row.
295 Canyon 3: many waves, little space.
296 Plan where each tower goes.
297 Swarms come in large groups.
298 Mortars break up big groups.
299 Locked: win the first stage of this row.
300 Swamp: the road winds through the mud.
301 Build on dry ground only.
302 Healers keep the others alive.
303 Stop the healers first.
304 Locked: win the first stage of this row.
305 Swamp 2: fog hides the invaders.
306 Ghosts appear when they are close.
307 Spread towers along the road.
308 Keep gold for quick repairs.
309 Locked: win the first stage of this row.
310 Swamp 3: the deepest part of the swamp.
311 Tanks wade slowly through the mud.
312 Heavy towers stop the tanks.
313 Send waves early for a bonus.
314 Locked: win the first stage of this row.
315 Fortress: the walls of the enemy camp.
316 Every kind of invader attacks here.
317 Mix your towers well.
318 Upgrade towers near the gate.
319 Locked: win the first stage of this row.
320 Fortress 2: the inner yard.
321 Waves are long. Stay patient.
322 Use the special power in a pinch.
323 Watch the arrows at the screen edge.
324 Locked: win the first stage of this row.
325 Fortress 3: the warlord waits here.
326 The warlord comes with the last wave.
327 Save your gold for the final waves.
328 Win here to clear the whole board.
329 Power ready!
330 Ready
331 Watch out!
332 Each tower type has its own strengths.
333 See Help, Towers for their stats.
334 New tower types unlock as you win.
335 Press # to show or hide the build grid.
336 You cannot build where it would block the road.
337 A banner shows each wave and its invaders.
338 Arrows at the edge point to invaders off screen.
339 When the power bar is full, press * to use your power.
340 Some powers need a spot: move the cursor, press 5.
341 Press * again or the left soft key to cancel.
"""


def text_table():
    t = {}
    for line in TEXTS.strip('\n').split('\n'):
        k, _, s = line.partition(' ')
        if len(s) > 1 and s[0] == s[-1] == '"':
            s = s[1:-1]
        t[int(k)] = s.replace('\\n', '\n')
    assert sorted(t) == list(range(342)) and all(t.values()), 'text ids 0..341 must all be set'
    return [t[k] for k in range(342)]


# ---------------------------------------------------------------- binary helpers
def pack(entries):
    """Pack container: u16 count, (count+1) u32 offsets from file start, then the entries."""
    off = 2 + 4 * (len(entries) + 1)
    offs = [off]
    for e in entries:
        off += len(e)
        offs.append(off)
    return struct.pack('<H%dI' % len(offs), len(entries), *offs) + b''.join(entries)


def text(strings):
    out = struct.pack('<H', len(strings))
    for s in strings:
        b = s.encode('utf-8')
        out += struct.pack('<H', len(b)) + b
    return out


def sprite(frames, anims=()):
    """frames: (w, h, ox, oy, style, (r, g, b)); anims: list of [(frame, ticks10ms), ...] ([] = default)."""
    out = struct.pack('<H', len(frames))
    for w, h, ox, oy, st, (r, g, b) in frames:
        out += struct.pack('<BBbbBBBB', w, h, ox, oy, st, r, g, b)
    out += struct.pack('<H', len(anims))
    for a in anims:
        out += struct.pack('<B', len(a)) + b''.join(struct.pack('<BB', f, t) for f, t in a)
    return out


def records(rows):
    return b''.join(struct.pack('<B%dh' % len(r), len(r), *r) for r in rows)


def png(w, h, fill, border=None, bw=2):
    """Plain RGB PNG, optional border of bw pixels."""
    def row(y):
        if border and (y < bw or y >= h - bw):
            return bytes(border) * w
        mid = bytes(fill) * (w - 2 * bw) if border else bytes(fill) * w
        return (bytes(border) * bw + mid + bytes(border) * bw) if border else mid
    raw = b''.join(b'\0' + row(y) for y in range(h))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(notes, prog=0, bpm=140):
    """Standard MIDI file, format 0. notes: (midi note or 0 for a rest, length in 1/16 notes)."""
    def vl(n):
        b = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            b.insert(0, (n & 0x7F) | 0x80)
        return bytes(b)
    us = 60000000 // bpm
    trk = b'\0\xff\x51\x03' + us.to_bytes(3, 'big') + b'\0' + bytes([0xC0, prog])
    wait = 0
    for n, d in notes:
        if n == 0:
            wait += 24 * d
            continue
        trk += vl(wait) + bytes([0x90, n, 100]) + vl(24 * d) + bytes([0x80, n, 0])
        wait = 0
    trk += vl(wait) + b'\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


# ---------------------------------------------------------------- sprite frames
def C(w, h, st, col):            # box centred on the draw point
    return (w, h, -(w // 2), -(h // 2), st, col)


def F(w, h, ox, oy, st, col):    # box at an explicit offset
    return (w, h, ox, oy, st, col)


def frames(n, default, over):
    return [over.get(k, default) for k in range(n)]


def spread(keys, f):
    return {k: f for k in keys}


PANEL, HEAD, ROW, SEL = (16, 24, 40), (44, 60, 88), (96, 108, 128), (60, 92, 132)
BTN, BTN_HI, GREY, AMBER = (52, 72, 100), (84, 116, 156), (96, 96, 96), (200, 168, 80)
RED, DKRED, GREEN, BASE = (150, 60, 60), (120, 40, 40), (70, 120, 70), (70, 70, 70)
ICON = C(16, 16, 1, GREY)
HUES = [(150, 90, 90), (90, 150, 90), (90, 90, 150), (150, 140, 80), (80, 140, 150), (140, 90, 150),
        (160, 110, 70), (110, 110, 110), (120, 150, 100), (100, 120, 160)]

# sprites[5] (/6 e0): menu rows. Plain rows are a small dash above the label (anim 8 is also the
# level-board column marker at y 165), the selected row is a filled bar behind the label.
DASH = F(10, 3, -5, -17, 2, ROW)
S5 = frames(40, ICON, {**spread([0, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 21, 22, 23, 24, 25, 26, 27, 28], DASH),
                       **spread([2, 15, 16], C(200, 22, 2, SEL)),
                       1: C(10, 10, 1, AMBER), 31: C(16, 16, 2, AMBER),
                       34: F(8, 16, 127, -8, 2, AMBER), 35: F(8, 16, -23, -8, 2, AMBER),   # page arrows
                       36: F(8, 16, 127, -8, 1, GREY), 37: F(8, 16, -23, -8, 1, GREY),     # (at x 183 / 25)
                       38: F(14, 5, -7, -18, 2, AMBER), 39: F(14, 5, -7, -18, 1, AMBER)})
S5_ANIMS = [[]] * 38 + [[(38, 25), (39, 25)]]

# sprites[6] (/6 e1): panels, prompt and board buttons
S6 = frames(23, ICON, {2: F(184, 2, 0, 0, 0, GREY),            # size only: badge 68 offset (+46, +0)
                       4: C(180, 30, 1, ROW), 5: C(180, 30, 2, SEL),             # difficulty rows
                       **spread([6, 7, 8], C(128, 40, 2, BTN)),                   # board rows / prompt slot
                       9: C(128, 40, 2, BTN_HI), 10: C(128, 40, 1, GREY), 11: C(128, 40, 2, BTN_HI),
                       12: F(60, 56, 85, 20, 1, AMBER),                           # results: unlocked item
                       17: C(250, 150, 1, ROW), 18: C(250, 196, 1, ROW),           # results / rankings panel
                       19: C(240, 40, 2, DKRED),                                  # lost-level banner
                       20: F(240, 26, -120, 0, 2, HEAD), 21: F(250, 48, -125, 0, 2, HEAD),  # headers
                       22: C(250, 60, 1, AMBER)})                                 # status message box

# sprites[7] (/6 e2): backdrops 0 (main menu) and 1 (other menus), drawn at the screen centre
S7 = frames(5, ICON, {0: C(254, 216, 2, PANEL), 1: C(254, 216, 2, PANEL)})

# sprites[10] (/7 e0): the UI sheet
S10 = frames(147, ICON, {
    3: F(10, 40, 4, 48, 2, AMBER),                               # power bar (clip reveal)
    6: C(32, 32, 1, GREY), 7: C(32, 32, 2, BTN), 8: C(32, 32, 2, BTN_HI),   # button slots
    9: C(16, 16, 2, RED), 12: C(16, 16, 2, GREEN), 14: C(16, 16, 2, GREY),   # sell / upgrade / max
    **{15 + 2 * k: C(20, 20, 2, tuple(c - 30 for c in HUES[k])) for k in range(6)},  # build icons
    **{16 + 2 * k: C(20, 20, 2, HUES[k]) for k in range(6)},
    27: C(20, 20, 2, GREY), 28: C(20, 20, 2, AMBER),             # buy icon off / on
    **{29 + k: F(24, 24, 0, 0, 2, HUES[k]) for k in range(10)},  # enemy kind icons (top-left)
    **{40 + k: C(12, 12, 2 - k % 2, AMBER) for k in range(16)},  # 8 arrows x 2 blink frames
    78: F(160, 26, 0, 0, 1, ROW), 83: F(56, 44, 2, 48, 1, AMBER),   # HUD plates
    85: F(0, 0, 0, 0, 0, GREY), 86: F(0, 0, 0, 0, 0, GREY),      # soft-key plates: none
    **spread([87, 117], C(20, 20, 1, GREY)), **spread([88, 118], C(20, 20, 2, AMBER)),
    92: C(36, 36, 1, AMBER), 93: C(32, 32, 2, BTN),              # grid cursor / enemy cell
    94: C(20, 20, 2, HUES[6]), 95: C(20, 20, 2, HUES[7]), 96: C(20, 20, 2, HUES[8]),
    97: F(64, 65, 74, -29, 1, ROW), 98: F(61, 61, 75, -27, 2, GREEN),     # unit stat bars
    99: F(80, 31, 62, -2, 1, ROW), 100: F(60, 27, 65, 0, 2, GREEN),       # enemy stat bars
    101: F(40, 6, -20, 14, 2, BASE), 102: C(60, 50, 1, ROW),     # pedestal / enemy panel
    107: C(14, 14, 2, DKRED), 131: C(32, 32, 2, (70, 80, 90)), 133: C(24, 24, 2, DKRED),
    **{119 + k: F(26, 26, 0, 0, 2, HUES[k]) for k in range(10)},  # enemy grid icons (top-left)
    141: C(16, 16, 1, AMBER), **spread([144, 145, 146], C(60, 60, 1, ROW))})
S10_ANIMS = [[]] * 57
S10_ANIMS[0] = [(3, 30)]
S10_ANIMS[40] = S10_ANIMS[46] = [(83, 30)]
S10_ANIMS[41] = [(101, 10), (144, 10), (145, 10), (146, 10)]
for a in (48, 49, 51, 52, 53, 56):
    S10_ANIMS[a] = [(92, 20), (8, 20)]


def unit_sheet(e):
    """/7 entry e (sprites[e + 10]): plain unit-sized boxes; special frames where the menus use them."""
    col = HUES[e % 10]
    base = F(30, 6, -15, 10, 2, BASE)
    n, over, anims = 64, {}, []
    if e == 7:    # sprites[17]: tile cursor frames, preview bases 2..4, unlocked-tower icons 8..14
        over = {**spread([2, 3, 4], base), **{k: C(24, 24, 2, HUES[k - 8]) for k in range(8, 15)}}
        return sprite(frames(32, C(24, 24, 1, AMBER), over))
    if e == 6:
        over = {15: base}
    if e == 8:
        n, over = 128, {120: base}
    if e == 9:
        over = {38: base}
    if e == 20:   # sprites[30]: level-clear banner, anim 0 played once
        over, anims = {0: C(200, 40, 2, SEL)}, [[(0, 40)]]
    return sprite(frames(n, C(20, 20, 2, col), over), anims)


# ---------------------------------------------------------------- /9 grid layout sheets
def sheet(cells):
    """cells: (kind, x, y) -> records 06 | 0 0 x y kind 0"""
    return records([(0, 0, x, y, k, 0) for k, x, y in cells])


GRID5 = [(8 + i, 30 + 38 * (i % 3), 62 + 38 * (i // 3)) for i in range(9)] + [(17, 30, 176), (41, 165, 62)]
SHEETS = [
    [(k, 160, 60 + 30 * k) for k in range(6)],                               # 0: unused list
    [(6 + i, 160, 70 + 35 * i) for i in range(4)],                           # 1: "More" menu
    [(10 + i, 160, 70 + 35 * i) for i in range(4)],                          # 2: settings
    [(18, 60, 0), (6, 236, 56), (7, 236, 98), (8, 236, 140)],                # 3: level board
    [(17 + i, 160, 85 + 35 * i) for i in range(3)],                          # 4: help menu
    GRID5,                                                                   # 5: tower / enemy guide
    [(k, 160, 67 + 30 * i) for i, k in enumerate([22, 21, 23, 24, 25, 26])],  # 6: pause (drawn y-15)
    [(27, 160, 115), (28, 160, 155)],                                        # 7: in-game settings
]


# ---------------------------------------------------------------- chapter and tileset packs
PAGES = [8, 2, 1, 2, 1, 1, 2]   # pages per chapter (packs /10../16)


def chapter(c):
    w, h = 6, 4
    road = {(1, x) for x in range(6)} | {(y, 4) for y in (2, 3)}
    tiles0 = [1 if (y, x) in road else (x + y) % 2 * 2 for y in range(h) for x in range(w)]
    tiles1 = [-1] * (w * h)
    tiles1[3 * w + 4] = 0                                   # outlined base tile at the road end
    hdr = struct.pack('<HH', w, h)
    layer = lambda t: struct.pack('<%dh' % len(t), *t)
    pages = [records([(10, 0, 60, 95, 16 + 2 * (p % 6), 0), (10, 0, 110, 60, 29 + p % 10, 0)])
             for p in range(PAGES[c])]
    return [hdr, layer(tiles0), bytes(w * h), hdr, layer(tiles1), bytes(w * h)] + pages + [b'']


GROUNDS = [[(70, 120, 60), (150, 130, 90), (90, 140, 70), (60, 100, 60)],      # /17 meadow
           [(170, 120, 80), (140, 100, 70), (190, 150, 100), (120, 80, 60)],  # /18 canyon
           [(60, 90, 70), (90, 100, 70), (50, 80, 80), (80, 110, 90)],        # /19 swamp
           [(110, 110, 110), (140, 130, 120), (90, 90, 100), (120, 120, 130)]]  # /20 fortress


def tileset(pal):
    shade = lambda c, k: tuple(max(0, v - 12 * (k // 4)) for v in c)
    fill = [F(24, 24, 0, 0, 2, shade(pal[k % 4], k)) for k in range(16)]
    line = [F(24, 24, 0, 0, 1, shade(tuple(min(255, v + 60) for v in pal[k % 4]), k)) for k in range(16)]
    return [sprite(fill), sprite(line)]


# ---------------------------------------------------------------- level packs (/21../32)
# One 20 x 15 map for every level: rock round the edge and in a wall at x 6, so the enemies go
# round it from the spawn point (1, 7) to the castle (18, 7); a building (type 28) on the 2 x 2
# cells 15..16 x 2..3 and a platform (type 40) on cells (9, 12) and (10, 12). Cell values: 0 ground (walkable,
# buildable), 1 platform (buildable), 16 building, 64 rock, spawn and castle.
MAP_W, MAP_H = 20, 15
ROCK = ({(x, y) for x in range(MAP_W) for y in (0, MAP_H - 1)} | {(x, y) for y in range(MAP_H) for x in (0, MAP_W - 1)}
        | {(6, y) for y in range(1, 10)} | {(1, 7), (18, 7)})
BUILDING = {(15, 2), (16, 2), (15, 3), (16, 3)}
PLATFORM = [(9, 12), (10, 12)]


def cell_value(x, y):
    return 64 if (x, y) in ROCK else 16 if (x, y) in BUILDING else 1 if (x, y) in PLATFORM else 0


def level(n):
    """Pack of level n: map layers, cell map, and the records: type 80 {80, 0, 0, 0, gold, then per
    difficulty: lives, countdown s, traps (levels 2.. load the trap preview sprite), 0}, the cursor, castle, spawn point, building and
    platform, and the waves {16, wave, enemy kind, count, interval ms, delay ms, spawn point}."""
    cells = [cell_value(x, y) for y in range(MAP_H) for x in range(MAP_W)]
    tiles0 = [{64: 3, 16: 2, 1: 1}.get(v, 0) for v in cells]
    hdr = struct.pack('<HH', MAP_W, MAP_H)
    layer = lambda t: struct.pack('<%dh' % len(t), *t)
    recs = [(80, 0, 0, 0, 100 + 20 * n) + (20, 8, 2 if n else 0, 0) * 3,
            (4, 0, 3, 7), (1, 1, 18, 7), (2, 2, 1, 7), (28, 3, 16, 3, 0, n % 3),
            (40, 4, 9, 12, 2) + tuple(x + y * MAP_W for x, y in PLATFORM)]
    waves = 3 + n // 3
    for w in range(waves):
        kind = (n + w) % 10
        recs.append((16, w, kind, 6 + 2 * w + n // 2, 1500 - 40 * n, 500, 0))
        if w == waves - 1 and n > 0:
            recs.append((16, w, (kind + 3) % 10, 2 + n // 2, 2500, 3000, 0))
    return [hdr, layer(tiles0), bytes(len(cells)), hdr, layer([-1] * len(cells)), bytes(len(cells)),
            bytes(cells), b'', records(recs)]


# ---------------------------------------------------------------- sounds (pack /3, ids 0..30)
TUNES = {
    0: ([(72, 2), (76, 2), (79, 2), (84, 4), (79, 2), (76, 2), (77, 2), (81, 2), (84, 4), (83, 2),
         (79, 2), (74, 2), (71, 2), (72, 6)], 0),                                    # title
    1: ([(60, 2), (64, 2), (67, 2), (64, 2), (62, 2), (65, 2), (69, 2), (65, 2)] * 2, 0),
    2: ([(62, 2), (65, 2), (69, 2), (65, 2), (64, 2), (67, 2), (71, 2), (67, 2)] * 2, 0),
    3: ([(57, 2), (60, 2), (64, 2), (60, 2), (55, 2), (59, 2), (62, 2), (59, 2)] * 2, 0),
    4: ([(55, 2), (58, 2), (62, 2), (58, 2), (53, 2), (57, 2), (60, 2), (57, 2)] * 2, 0),
    5: ([(72, 2), (76, 2), (79, 2), (84, 6)], 56),                                   # level won
    6: ([(67, 3), (64, 3), (60, 3), (55, 6)], 0),                                    # level lost
    7: ([(76, 1), (79, 2)], 0),                                                      # menu
    19: ([(79, 1), (72, 2)], 80), 20: ([(72, 1), (76, 2)], 80), 21: ([(72, 1), (79, 2)], 80),
    22: ([(72, 1), (76, 1), (79, 2)], 80), 26: ([(72, 1), (76, 1), (79, 1), (84, 3)], 56),
    27: ([(84, 1)], 80), 28: ([(79, 1)], 80), 29: ([(88, 1)], 80)}


def sound(i):
    notes, prog = TUNES.get(i, ([(60 + 2 * (i % 12), 1), (64 + 2 * (i % 12), 1)], 80))
    return midi(notes, prog)


# ---------------------------------------------------------------- write everything
def rgb565(r, g, b):
    return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3


TEXT_COLOURS = [(255, 255, 255), (255, 210, 0), (128, 128, 128), (255, 170, 80), (255, 80, 80),
                (120, 220, 120), (120, 200, 255), (0, 0, 0), (200, 200, 200), (255, 230, 150),
                (90, 90, 90), (255, 140, 0), (160, 255, 160), (160, 200, 255), (255, 200, 200), (60, 60, 60)]


def main():
    packs = {
        '0': [b''],
        '1': [text(['EN']), text(['English'])],
        'EN': [text(text_table())],
        '2': [b'', b'', b''.join(struct.pack('<H', rgb565(*c)) for c in TEXT_COLOURS)],
        '3': [sound(i) for i in range(31)],
        '4': [sprite([C(120, 40, 2, (70, 90, 120))])],
        '5': [png(320, 240, (12, 18, 36)),
              png(120, 104, (30, 52, 30), (90, 110, 80)), png(120, 104, (60, 44, 30), (120, 100, 80)),
              png(120, 104, (26, 44, 44), (80, 110, 100)), png(120, 104, (44, 44, 52), (110, 110, 120)),
              png(12, 12, (200, 168, 80), (120, 90, 40), 1)],
        '6': [sprite(S5, S5_ANIMS), sprite(S6), sprite(S7)],
        '7': [sprite(S10, S10_ANIMS)] + [unit_sheet(e) for e in range(1, 38)],
        '9': [sheet(s) for s in SHEETS],
    }
    for c in range(7):
        packs[str(10 + c)] = chapter(c)
    for t in range(4):
        packs[str(17 + t)] = tileset(GROUNDS[t])
    for n in range(12):
        packs[str(21 + n)] = level(n)
    os.makedirs(OUT, exist_ok=True)
    for name, entries in packs.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(entries))
        print('/%-3s %3d entries %7d bytes' % (name, len(entries), len(pack(entries))))


if __name__ == '__main__':
    main()
