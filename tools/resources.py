#!/usr/bin/env python3
"""Builds the game's resources into src/main/resources: /data.bin (the typed tables Assets reads),
/menu.raw (MenuTree's groups and items), the text of each language, the level maps, and blank
placeholder images, models and textures of the sizes the code draws from them."""
import os, struct, zlib, math

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def put(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ── /data.bin: entries in id order; each a header, then its rows ──
entries = []


def table(kind, rows):
    """kind 'i' int or 'h' short; rows: a list of equal-length lists."""
    entries.append((kind, rows))
    return len(entries) - 1


def data_bin():
    counts = [sum(1 for k, _ in entries if k == t) for t in 'ihb']
    out = struct.pack('>hhh', *counts)
    for kind, rows in entries:
        out += struct.pack('>bibb', 2, 0, 0, ord(kind)) + struct.pack('>hh', len(rows), len(rows[0]))
        for row in rows:
            out += struct.pack('>%d%s' % (len(row), kind), *row)
    return out


MAP = 64
# 0: scenery object models by object type (rows) and theme * 2 + variant (columns)
table('h', [[t, t, t, t, t, t] for t in range(5)])
# 1: sprite rectangles u, v, w, h in the sprite texture
sprites = [[0, 0, 32, 32], [32, 0, 16, 16], [48, 0, 16, 16], [64, 0, 32, 32]]
sprites += [[96 + 8 * (i % 4), 8 * (i // 4), 8, 8] for i in range(5)]
sprites += [[0, 32, 64, 16], [0, 48, 64, 16]]
sprites += [[64, 32 + 8 * i, 8, 8] for i in range(5)]
sprites += [[0, 64, 50, 20]] + [[72, 32, 8, 8]] * 3
table('h', sprites)
# 2: particle types: width, height, turn, sprite row, blend variant, life (ms), speed index
table('i', [[300, 300, 0, 4 + k % 5, k % 2, 600 + 100 * (k % 4), k % 5] for k in range(14)])
# 3: scenery models: radius, bounces, particle type, particles, -, -, spread x, y, z, tumble axis, lowered
table('i', [[400, 2, 9, 6, 0, 0, 4096, 4096, 4096, 3, 1], [300, 0, 11, 8, 0, 0, 4096, 6000, 4096, 1, 0],
            [250, 3, 12, 6, 0, 0, 3000, 4096, 3000, 2, 1], [350, 2, 13, 6, 0, 0, 4096, 4096, 4096, 0, 1],
            [300, 2, 1, 4, 0, 0, 4096, 5000, 4096, 3, 0]])
# 4: texture information: the side of each texture
table('h', [[128, 256, 64]])
# 5: marker models by mode (rows) and marker column (columns)
table('h', [[11, 12], [13, 14]])
# 6: cars: skin model, depth, height, width, stiffness, base y, size, style, top speed, acceleration
table('i', [[6 + c, 900 + 40 * c, 400, 1800 + 60 * c, 2048 + 256 * c, 0, 4096, c % 3, 560 + 30 * c, 14 + c]
            for c in range(5)])


def route(cx, cz, rx, rz, n):
    return [[int(cx + rx * math.sin(2 * math.pi * i / n)), int(cz + rz * math.cos(2 * math.pi * i / n))]
            for i in range(n)]


def scenery(nodes, seed):
    """Scenery beside each checkpoint but the start, where the cars line up."""
    rows = []
    for i, (x, z) in enumerate(nodes[1:], 1):
        rows.append([0, x + 2, z, i % 2])
        rows.append([1, x - 3, z + 1, (i + seed) % 8])
        rows.append([2, x + 1, z - 2, (i + seed) % 5])
    return rows


levels = []
for lvl, (source, seed, sky, surface, theme, overlay, flare) in enumerate(
        [(1, 7, 0, 0, 0, (0, 0, 0, 0), 1), (2, 11, 1, 1, 1, (40, 40, 90, 1), 0), (0, 23, 2, 2, 2, (90, 60, 20, 1), 1)]):
    # Around cell 0, the middle of the recentred world: the map wraps, so cells may be negative.
    nodes = route(0, 0, 18 + 2 * lvl, 14 + 3 * lvl, 10 + 2 * lvl)
    r = table('h', nodes)
    s = table('h', scenery(nodes, seed))
    levels.append([source, seed, 24, 3, sky, surface, theme, lvl % 2, overlay[0], overlay[1], overlay[2],
                   overlay[3], flare, min(4, 1 + lvl), 0b11100, lvl * 8, r, s])
entries.insert(7, ('i', levels))
# The level rows name the route and scenery entries: shift them past the level table itself.
for row in levels:
    row[16] += 1
    row[17] += 1
put('/data.bin', data_bin())


# ── /menu.raw ──
items = []


def item(kind, label, action=0, param=0, special=False):
    items.append(bytes([kind, label >> 8, label & 255, 1, 1, 0, 255, 2 if special else action, param]))
    return len(items) - 1


groups = []


def group(gid, title, save_link, back, members):
    header = bytes([0, save_link, title >> 8, title & 255, back, 0, 0, 0])
    groups.append(bytes([9 + len(members), gid]) + header + bytes(members))


group(0, 40, 1, 0, [item(1, 1, 1, 1), item(2, 3, 1, 3), item(12, 4)])
group(1, 7, 1, 3, [item(20, 7, special=True), item(3, 41, 1, 2), item(4, 10, 3)])
group(2, 8, 0, 3, [item(21, 8, special=True), item(10, 9), item(4, 10, 3)])
group(3, 3, 0, 3, [item(22, 5, special=True), item(23, 17, special=True), item(24, 18, special=True), item(4, 10, 3)])
group(4, 5, 0, 0, [item(22, 5, special=True), item(13, 16)])
group(5, 11, 0, 0, [item(14, 11), item(5, 12, 1, 0)])
group(6, 42, 0, 4, [item(11, 13), item(15, 14), item(16, 15)])
group(7, 22, 0, 4, [item(17, 16)])
while len(items) < 106:
    item(0, 0)
put('/menu.raw', bytes([len(groups)]) + b''.join(groups) + b''.join(bytes([len(i)]) + i for i in items))

# ── Text, one message a line ──
TEXT = {
    0: ['', 'Race', '', 'Options', 'Exit', 'Language', 'English', 'Level', 'Car', 'Start', 'Back', 'Continue',
        'New game', 'Resume', 'Restart', 'Quit race', 'OK', 'Low camera', 'Mirror keys', 'On', 'Off',
        'Press a key', 'Results', 'Place', 'Time', 'GO!', 'Lap', 'Wrong way!', 'finished', 'locked', 'best',
        'Rocket', 'Brick', 'Wasp', 'Hammer', 'Comet', 'Dust Bowl', 'Pine Ridge', 'Storm Flats', '',
        'Main menu', 'Next', 'Paused'],
    1: ['', 'Carrera', '', 'Opciones', 'Salir', 'Idioma', 'Espa\u00f1ol', 'Nivel', 'Coche', 'Empezar', 'Volver',
        'Continuar', 'Nueva partida', 'Seguir', 'Reiniciar', 'Dejar carrera', 'Vale', 'C\u00e1mara baja',
        'Teclas invertidas', 'S\u00ed', 'No', 'Pulsa una tecla', 'Resultados', 'Puesto', 'Tiempo', '\u00a1YA!',
        'Vuelta', '\u00a1Sentido contrario!', 'ha llegado', 'cerrado', 'mejor', 'Rocket', 'Brick', 'Wasp',
        'Hammer', 'Comet', 'Cuenca seca', 'Cresta de pinos', 'Llanura tormenta', '', 'Men\u00fa principal',
        'Siguiente', 'Pausa'],
}
for lang, lines in TEXT.items():
    lines = lines + [''] * (149 - len(lines)) + [['Press a key to skip', 'Pulsa una tecla para saltar'][lang]]
    put('/lang%d.txt' % lang, '\n'.join(lines).encode('utf-8') + b'\n')

# ── Level maps: size - 1, a spare byte, then one byte a cell ──
for n, hills, base in [(1, 3, 3), (2, 5, 5)]:
    heights, types = [], []
    for z in range(MAP):
        for x in range(MAP):
            h = base * 4 + hills * 6 * (1 + math.sin(x * 2 * math.pi / MAP * hills) * math.cos(z * 2 * math.pi / MAP))
            heights.append(int(h))
            types.append(0 if h < 30 else (1 if h < 45 else 2))
    put('/maps/h%d.bin' % n, bytes([MAP - 1, MAP - 1] + heights))
    put('/maps/t%d.bin' % n, bytes([MAP - 1, MAP - 1] + types))


# ── Blank placeholders: clear images; the fonts are white, so each glyph draws as a filled cell ──
def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


BLANK, WHITE = (0, 0, 0, 0), (255, 255, 255, 255)
IMAGES = {'menu': (240, 320), 'logo': (160, 40), 'arrows': (8, 28), 'dial': (58, 58), 'font': (160, 140),
          'font2': (160, 140), 'splash0': (240, 320), 'splash1': (240, 320), 'splash2': (240, 320),
          'splash2w': (320, 240), 'pause': (16, 16), 'ok': (16, 16), 'back': (16, 16), 'gauge': (40, 120),
          'digits': (8, 110), 'radar': (40, 40), 'lap': (40, 14), 'time': (60, 14), 'place': (40, 14)}
for sky in range(3):
    IMAGES['sky%da' % sky] = IMAGES['sky%db' % sky] = (128, 64)
for name, (w, h) in IMAGES.items():
    put('/i/%s.png' % name, png(w, h, WHITE if name.startswith('font') else BLANK))


def bmp(side):
    pixels = bytes(side * side)
    palette = bytes([128, 128, 128, 0]) * 256
    offset = 14 + 40 + len(palette)
    return (b'BM' + struct.pack('<IHHI', offset + len(pixels), 0, 0, offset)
            + struct.pack('<IiiHHIIiiII', 40, side, side, 1, 8, 0, len(pixels), 2835, 2835, 256, 0) + palette + pixels)


for name, side in [('sprites', 128), ('ground', 256), ('detail', 64)]:
    put('/t/%s.bmp' % name, bmp(side))
for name in ['rock', 'bush', 'barrel', 'crate', 'tyres', 'gate', 'car0', 'car1', 'car2', 'car3', 'car4',
             'post0', 'post1', 'sign0', 'sign1', 'wheelL', 'wheelR', 'arrow', 'floor', 'wall']:
    put('/m/%s.mbac' % name, b'MB' + bytes(14))
