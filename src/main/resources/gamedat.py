#!/usr/bin/env python3
# Generator of the game's data files: writes game.dat, logo.png and splash.png into this folder.
# The committed files are its output; run it again after a change: python3 gamedat.py
# game.dat follows the readers WorldMap.loadWorld and WorldMap.loadMission: big-endian signed
# shorts, ints and one-byte fields, strings as a short length and bytes, unsigned shorts in the
# mission blob. The art is blank placeholders: solid-colour PNG images.
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(w, h, rgb):
    """A solid-colour w x h RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def short(v):
    return struct.pack('>h', v)


def ushort(v):
    return struct.pack('>H', v)


def text(s):
    b = s.encode('ascii')
    return short(len(b)) + b


MAP_W, MAP_H = 1600, 1300
ROADS_Y = [100, 400, 750, 1100]          # centre lines of the horizontal roads
ROADS_X = [100, 450, 800, 1100, 1450]    # centre lines of the vertical roads
HALF = 32                                # half a road's width; lanes run 10 px off the centre

PLAYER, TRAFFIC, SCRIPTED = 1, [2, 3], 28
# id: (rotation flag, width, height, colour)
OBJECTS = {
    PLAYER: (1, 16, 24, 0xd02020),       # the player's car, red
    2: (1, 16, 24, 0x2040d0),            # traffic, blue
    3: (1, 16, 24, 0xe0c020),            # traffic, yellow
    SCRIPTED: (1, 16, 24, 0x20a040),     # the missions' cars, green
    18: (1, 16, 16, 0x8a5a3a),           # brick, tiled on building sides
    19: (1, 16, 32, 0x707888),           # concrete, stretched over building sides
    40: (0, 32, 32, 0x505050),           # asphalt, tiled on the roads
    42: (0, 32, 32, 0x2a5ab0),           # water, tiled on the lake
    50: (0, 16, 16, 0x903030),           # roof tiles, tiled on tops
    51: (2, 40, 40, 0x404040),           # a roof top image, centred on its building
    60: (0, 20, 20, 0x3060c0),           # briefing icon: the chief
    61: (0, 20, 20, 0xc06030),           # briefing icon: the informant
}

# typeId: (side values left, right, top, bottom, top value; side flags; has top image)
SOLID = 0xff000000
TYPES = [
    (1, [SOLID | 0x9090a0, SOLID | 0x9090a0, SOLID | 0xb0b0c0, SOLID | 0x707080, SOLID | 0xc8c8d0], 0),
    (2, [18, 18, 18, 18, 50], 0),
    (3, [SOLID | 0x605848, SOLID | 0x605848, SOLID | 0x807060, SOLID | 0x484038, 51], 1),
    (4, [19, 19, 19, 19, SOLID | 0xa0a8b8], 0),
    (19, [SOLID | 0x306030] * 5, 0),
]

# (x, y, w, h, colour, object, type): the ground, drawn in order, the last one on top
REGIONS = [(0, 0, MAP_W, MAP_H, 0xb4b4aa, 0, 0)]
for y in ROADS_Y:
    REGIONS.append((0, y - HALF, MAP_W, 2 * HALF, 0, 40, 0))
for x in ROADS_X:
    REGIONS.append((x - HALF, 0, 2 * HALF, MAP_H, 0, 40, 0))
REGIONS += [
    (842, 442, 216, 266, 0, 42, 4),               # the lake
    (492, 792, 130, 130, 0x40a040, 0, 1),         # the park: grass
    (628, 792, 130, 130, 0xd8c080, 0, 2),         # sand
    (492, 928, 130, 130, 0xd0f0ff, 0, 3),         # ice
    (628, 928, 130, 130, 0x6a4a2a, 0, 6),         # mud
]


def blocks(edges, size):
    """The stretches between the roads, as (start, end)."""
    out, start = [], 0
    for c in edges:
        out.append((start, c - HALF))
        start = c + HALF
    out.append((start, size))
    return out


# (x, y, w, h, top width, top height, scale, type, closed sides)
BUILDINGS = []
kinds = [1, 2, 3, 4]
n = 0
for bi, (x0, x1) in enumerate(blocks(ROADS_X, MAP_W)):
    for bj, (y0, y1) in enumerate(blocks(ROADS_Y, MAP_H)):
        if (x0, y0) in ((832, 432), (482, 782)):
            continue                      # the lake and the park
        x0m, y0m = x0 + 10 if x0 else 0, y0 + 10 if y0 else 0
        x1m, y1m = x1 - 10 if x1 < MAP_W else MAP_W, y1 - 10 if y1 < MAP_H else MAP_H
        w, h = x1m - x0m, y1m - y0m
        kind = kinds[n % 4]
        n += 1
        if w > 160:
            # two buildings wall to wall: the shared sides are closed (bit 1 right, bit 0 left)
            half = w // 2
            for k, (bx, bw, flags) in enumerate(((x0m, half, 2), (x0m + half, w - half, 1))):
                t = kind if k == 0 else kinds[n % 4]
                tw, th = (0, 0) if t == 3 else (bw, h)
                BUILDINGS.append((bx, y0m, bw, h, tw, th, 20, t, flags))
        else:
            tw, th = (0, 0) if kind == 3 else (w, h)
            BUILDINGS.append((x0m, y0m, w, h, tw, th, 20, kind, 0))
BUILDINGS.append((700, 450, 40, 40, 40, 40, 17, 19, 0))   # an arbour of type 19: no top, no wall

# traffic lanes, each one way: right-hand traffic
SEGMENTS = []
for y in ROADS_Y:
    SEGMENTS.append((0, y + 10, MAP_W, y + 10))
    SEGMENTS.append((MAP_W, y - 10, 0, y - 10))
for x in ROADS_X:
    SEGMENTS.append((x - 10, 0, x - 10, MAP_H))
    SEGMENTS.append((x + 10, MAP_H, x + 10, 0))

RESOURCES = [
    b'on:d=8,o=5,b=160:c,e,g,c6',         # 0: sound switched on
    b'win:d=8,o=5,b=160:g,c6,e6,g6',      # 1: mission accomplished
    b'fail:d=4,o=4,b=120:g,e,c',          # 2: mission failed
    b'check:d=16,o=6,b=200:c,g',          # 3: checkpoint
    (b'Your car is the red one. Every mission starts with a briefing; Continue shows more of '
     b'it, Skip goes straight to the street.\n'
     b'Keys:\n'
     b'Up or 2 (also 5): accelerate.\n'
     b'Down or 8: brake; held, it reverses.\n'
     b'Left or 4, right or 6: steer.\n'
     b'Left soft key or fire: select, ok.\n'
     b'Right soft key: back; while driving it pauses the game and opens the menu, where '
     b'Continue Game goes on.\n'
     b'Goal: drive to the blinking target dot. When the target is off the screen, a dot at the '
     b'screen edge points the way. Follow or ram the cars your mission names, keep the gauge '
     b'from running empty and beat the clock at the top right.\n'
     b'Grass, sand, ice and mud change the grip of your tyres. Keep out of the water: it sinks '
     b'your car and the mission fails.\n'
     b'Each mission you finish opens the next one, and the best times go to the toplist.'),
]


def route(*corners, step=160):
    """Waypoints along the corners, no two more than step pixels apart."""
    pts = [corners[0]]
    for (ax, ay), (bx, by) in zip(corners, corners[1:]):
        d = max(abs(bx - ax), abs(by - ay))
        k = max(1, -(-d // step))
        for i in range(1, k + 1):
            pts.append((ax + (bx - ax) * i // k, ay + (by - ay) * i // k))
    return pts


def mission(number, briefings, messages, points, routes):
    b = bytes((number,)) + ushort(0) + bytes((len(points), len(routes), len(messages), len(briefings)))
    for m in messages:
        b += text(m)
    for rec in briefings:
        b += bytes(rec)
    for (x, y) in points:
        b += ushort(x) + ushort(y) + ushort(0)
    for r in routes:
        b += ushort(len(r))
        for (x, y) in r:
            b += ushort(x) + ushort(y)
        b += ushort(0)
    return b


CHIEF, INFORMANT = 60, 61
MISSIONS = [
    ('Patrol', mission(1, [(CHIEF, INFORMANT, 0, 4)], [
        'Welcome to the force, rookie. Your first shift is a patrol of the quarter, so that you '
        'get to know its streets, its crossings and the people who live there.',
        'Will I get a siren and a faster car, chief?',
        'Not yet. Drive to each crossing I mark on your screen. The blinking dot shows you where '
        'it is, and when it is off the screen a dot at the edge points the way.',
        'And then? Do I wait there for something to happen?',
        'Then come back here to the station, and be quick about it: the clock runs from the '
        'last crossing on. Mind the traffic, and keep out of the lake.',
        'Drive to the marked crossing.',
        'Now on to the next crossing.',
        'Back to the station before the clock runs out!',
    ], [(450, 560), (800, 400), (1100, 750)], [])),
    ('Getaway', mission(2, [(CHIEF, INFORMANT, 0, 2)], [
        'Good work on your patrol. Now a getaway car from this morning\'s bank robbery is '
        'circling the block by the park, and its driver thinks nobody has noticed him yet.',
        'I know the one, chief: a fast car with a nervous driver. Shall I go after it at once, '
        'or check the three crossings it passes first?',
        'Check the crossings first, so that it cannot slip away. When it shows up, ram it until '
        'the gauge at the top is empty and it gives up. You have a minute and a half.',
        'Check the marked crossings.',
        'Last crossing, the car is near.',
        'There it is: ram the getaway car until it stops!',
    ], [(100, 560), (450, 100), (1100, 100), (800, 560)],
        [route((790, 600), (790, 740), (460, 740), (460, 410), (790, 410))])),
    ('Tail', mission(3, [(CHIEF, INFORMANT, 0, 4)], [
        'The green car meets its gang tonight.',
        'How do I find the hideout?',
        'Tail it, but not too close, and never touch it.',
        'And after that?',
        'Their racer will flee. Ram it.',
        'Go to the meeting point.',
        'Wait here. The car will leave soon.',
        '',
        'Keep your distance: not too close, not too far.',
        'The gauge shows how long it still trusts you.',
        'It stops. Wait for it.',
        'That is the hideout. Head to the marker.',
        'The racer is coming out!',
        'Ram the racer until the gauge is empty!',
        'Do not let it escape.',
    ], [(800, 560), (1000, 400), (450, 1200)], [
        route((1090, 200), (1090, 740), (440, 740), (440, 1110), (960, 1110), step=130),
        route((440, 900), (440, 1090), (110, 1090), (110, 760), (440, 760)),
    ])),
    ('Rounds', mission(4, [(CHIEF, INFORMANT, 0, 6)], [
        'Five places need a visit today.',
        'All of them?',
        'Each one, in turn, before the time is up.',
        'The lake is on the way.',
        'Then I will drive around it.',
        'Good. The targets are marked.',
        'Off you go.',
        'Visit each marked place in turn!',
    ], [(100, 1200), (450, 100), (1450, 250), (1100, 1000), (100, 750), (800, 1200)], [])),
    ('Follow', mission(5, [(CHIEF, INFORMANT, 0, 6)], [
        'A stolen car waits near the park.',
        'Shall I stop it?',
        'Follow it to its garage, or ram it to a halt.',
        'How far may I fall behind?',
        'Lose sight of it and it is gone.',
        'Understood.',
        'Go.',
        'Drive to the stolen car.',
        'It is moving!',
        'Follow it: stay close, or ram it.',
        'Got it. Well done.',
    ], [(100, 900), (450, 800)],
        [route((460, 740), (460, 410), (1090, 410), (1090, 1110), (1460, 1110), (1460, 760))])),
    ('Witness', mission(6, [(CHIEF, INFORMANT, 0, 2)], [
        'A witness waits across town.',
        'Two cars are watching him.',
        'Pick him up and bring him here in one piece.',
        'Pick up the witness.',
        'They are after you: get back to the station!',
    ], [(1450, 1000), (450, 250), (800, 250), (810, 300)], [])),
    ('Convoy', mission(7, [(CHIEF, INFORMANT, 0, 2)], [
        'Three gangsters wait at the crossings.',
        'They will follow me.',
        'Lead them on, and bring your car back whole.',
        'First crossing.',
        'Second crossing: one is after you.',
        'Third crossing: watch your gauge.',
        'Shake them off at the marker.',
        'They have regrouped!',
        'Keep going.',
        'Almost there.',
        'Last stretch.',
    ], [(100, 1200), (100, 750), (450, 750), (800, 1100), (1100, 1000), (1450, 750),
        (1450, 400), (800, 100), (130, 700), (470, 780), (780, 1100), (1430, 1060)], [])),
    ('Showdown', mission(8, [(CHIEF, INFORMANT, 0, 0), (INFORMANT, CHIEF, 1, 1),
                             (CHIEF, INFORMANT, 2, 2)], [
        'The boss is in town. Find his car and follow it to his den.',
        'You found the den, but they have seen you. Get out of there!',
        'The boss is behind bars and the city is quiet again. Thank you, officer.',
        'Drive to the first marker.',
        'Next marker.',
        'They moved.',
        'Next marker.',
        'The car is there.',
        'Wait for it to move.',
        'Follow the boss, but do not touch his car.',
    ] + [''] * 9 + [
        'Escape to the north marker!',
        'Now back to the station!',
        'They are waiting for you.',
    ] + [''] * 6 + [
        'This is the den.',
    ], [(800, 1200), (450, 750), (1450, 100), (1100, 120), (1460, 1040), (1470, 1100),
        (960, 390), (1000, 410)],
        [route((1090, 220), (1090, 1110), (1250, 1110), (1380, 1110), (1440, 1110), step=200)])),
]


def world():
    out = b''
    out += short(len(OBJECTS)) + short(len(TYPES)) + short(len(REGIONS)) + short(len(BUILDINGS))
    out += short(len(SEGMENTS)) + short(len(MISSIONS))
    out += bytes((0,)) + short(MAP_W) + short(MAP_H)
    out += bytes((PLAYER, len(TRAFFIC))) + bytes(TRAFFIC)
    out += bytes((len(RESOURCES),))
    for r in RESOURCES:
        out += short(len(r)) + r
    for oid, (rot, w, h, rgb) in OBJECTS.items():
        image = png(w, h, rgb)
        out += short(oid) + short(rot) + short(len(image)) + image
    for tid, values, hasimg in TYPES:
        out += short(tid) + b''.join(struct.pack('>I', v) for v in values) + bytes((1, 1, 1, 1, hasimg))
    for (x, y, w, h, rgb, obj, kind) in REGIONS:
        out += short(x) + short(y) + short(w) + short(h)
        out += bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) + short(obj) + short(kind)
    for (x, y, w, h, tw, th, scale, t, flags) in BUILDINGS:
        out += short(x) + short(y) + short(w) + short(h) + short(tw) + short(th)
        out += bytes((scale,)) + short(t) + bytes((flags,))
    for s in SEGMENTS:
        out += b''.join(short(v) for v in s)
    blob, offsets = b'', []
    for name, m in MISSIONS:
        offsets.append(len(blob))
        blob += m
    out += short(len(blob)) + b''.join(short(o) for o in offsets)
    out += b''.join(text(name) for name, m in MISSIONS)
    return out + blob


if __name__ == '__main__':
    with open(os.path.join(HERE, 'game.dat'), 'wb') as f:
        f.write(world())
    with open(os.path.join(HERE, 'logo.png'), 'wb') as f:
        f.write(png(96, 48, 0x2050c0))
    with open(os.path.join(HERE, 'splash.png'), 'wb') as f:
        f.write(png(160, 120, 0xc02020))
