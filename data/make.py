#!/usr/bin/env python3
"""Builds the game's resource files from the tables in this folder.

    python3 data/make.py OUTDIR

writes into OUTDIR (which the build puts at the jar's root):
    i         configuration: 9 zero header bytes, 186 shorts, 37 ints   (config.txt)
    p         the colour palette                                        (palette.txt)
    g0 .. g8  sprites, one file per chunk                               (sprites.txt)
    l         all strings, as Java writeUTF records                     (strings.txt)
    b0        level icons on the world board, rows, story pages         (world.txt)
    b1        object templates                                          (templates.txt)
    b2 .. b5  the records of levels 0..3                                (levels.txt)
    m.wav     the menus' music: 0.1 s of silence, 16-bit mono PCM at 22050 Hz ("audio/x-wav")
All numbers are big-endian, as java.io.DataInputStream reads them (m.wav is little-endian, as
WAV files are). Standard library only; the asserts check the tables against the code's limits.
"""
import math
import os
import re
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def table(name):
    """The lines of a table file without comments and blank lines, each split into words."""
    rows = []
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line:
                rows.append(line.split())
    return rows


def sections(name):
    """A table file cut at its "[section]" lines: {section: rows}."""
    result, current = {}, None
    for row in table(name):
        if row[0].startswith("["):
            current = " ".join(row).strip("[]")
            result[current] = []
        else:
            result[current].append(row)
    return result


def numbers(row):
    return [int(word) for word in row]


def shorts(values):
    return struct.pack(">%dh" % len(values), *values)


def write(outdir, name, data):
    with open(os.path.join(outdir, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- config ("i")

def read_config():
    parts = sections("config.txt")
    result = {}
    for part, count in (("shorts", 186), ("ints", 37)):
        slots = [None] * count
        for row in parts[part]:
            start = int(row[0].rstrip(":"))
            for i, value in enumerate(numbers(row[1:])):
                assert slots[start + i] is None, "%s slot %d given twice" % (part, start + i)
                slots[start + i] = value
        assert None not in slots, "%s slot %d not given" % (part, slots.index(None))
        result[part] = slots
    return result["shorts"], result["ints"]


# ---------------------------------------------------------------- palette and sprites

def read_palette():
    names = {}
    colours = []
    for name, value in table("palette.txt"):
        colours.append(int(value, 16))
        names[name] = len(colours)          # entry 0 is transparent
    return names, colours


def sprite_pixels(width, height, colour, shape):
    """Palette indices, row by row, of one sprite."""
    pixels = [colour] * (width * height)
    if shape and shape[0] == "frame":
        border = int(shape[1])
        for y in range(height):
            for x in range(width):
                if border <= x < width - border and border <= y < height - border:
                    pixels[y * width + x] = 0
    elif shape and shape[0] == "ray":
        # A line from the centre to the edge, angle counter-clockwise from "right" (y points up).
        angle = math.radians(float(shape[1]))
        cx, cy = width // 2, height // 2
        pixels = [0] * (width * height)
        for step in range(cx * 4 + 1):
            r = step / 4.0
            x = round(cx + r * math.cos(angle))
            y = round(cy - r * math.sin(angle))
            for dx, dy in ((0, 0), (1, 0), (-1, 0), (0, 1), (0, -1)):
                if 0 <= x + dx < width and 0 <= y + dy < height:
                    pixels[(y + dy) * width + x + dx] = colour
    return pixels


def read_sprites(colour_names):
    sprites = {}
    for row in table("sprites.txt"):
        sprite_id, width, height = numbers(row[:3])
        assert sprite_id not in sprites, "sprite %d listed twice" % sprite_id
        assert width >= 1 and height >= 1, "sprite %d: size must be at least 1x1" % sprite_id
        colour = 0 if row[3] == "none" else colour_names[row[3]]
        sprites[sprite_id] = (width, height, sprite_pixels(width, height, colour, row[4:]))
    return sprites


def sprite_file(sprites, first, end):
    """One chunk file: per sprite width, height, palette 0, the pixels, one spare byte."""
    data = b""
    for sprite_id in range(first, end):
        width, height, pixels = sprites[sprite_id]
        data += shorts([width, height]) + bytes([0]) + bytes(pixels) + bytes([0])
    return data


# ---------------------------------------------------------------- strings ("l")

CODE = re.compile(r"[\u0013\u0019\u001b\u001c](\d+):")


def read_strings():
    strings = {}
    with open(os.path.join(HERE, "strings.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line.strip() or line.lstrip().startswith("#"):
                continue
            number, _, text = line.strip().partition(" ")
            text = text.strip()
            text = re.sub(r"\\(n|\\|u([0-9A-Fa-f]{4}))",
                          lambda m: "\n" if m.group(1) == "n" else "\\" if m.group(1) == "\\"
                          else chr(int(m.group(2), 16)), text)
            assert int(number) not in strings, "string %s listed twice" % number
            strings[int(number)] = text
    return strings


def check_text(number, text):
    """Only characters the game's text layout consumes: no tab, CR, or codes 23, 24, 26, and
    every font / colour / picture code followed by digits and ':'."""
    rest = CODE.sub("", text)
    for ch in rest:
        assert ch == "\n" or ch in "\u0014\u0015\u0016" or ord(ch) >= 32, \
            "string %d: character %r cannot be laid out" % (number, ch)


def java_utf(text):
    """DataOutputStream.writeUTF: a length, then modified UTF-8 of the UTF-16 units."""
    units = text.encode("utf-16-be")
    body = bytearray()
    for i in range(0, len(units), 2):
        c = units[i] << 8 | units[i + 1]
        if 1 <= c <= 0x7F:
            body.append(c)
        elif c <= 0x7FF:
            body += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            body += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return struct.pack(">H", len(body)) + bytes(body)


# Placeholders the code fills in, by string id.
PLACEHOLDERS = {2: 1, 73: 2, 74: 2, 79: 1, 97: 1, 119: 1, 120: 8, 121: 2,
                171: 2, 173: 2, 174: 1, 176: 2}


# ---------------------------------------------------------------- blocks ("b0" ...)

def world_block(world, strings):
    icons = [0] * 12
    for level, unused, x, y in map(numbers, world["icons"]):
        icons[3 * level:3 * level + 3] = [unused, x, y]
    rows = bytearray()
    assert len(world["rows"]) == 4, "the code lists exactly 4 rows"
    for row in map(numbers, world["rows"]):
        assert 1 <= len(row) <= 4 and all(0 <= level <= 3 for level in row)
        rows += bytes([len(row)] + row)
    assert len(rows) <= 58
    rows += bytes(58 - len(rows))
    story = [value for row in world["story"] for value in numbers(row)]
    for chapter in range(4):
        assert [chapter, 0] in [story[i:i + 2] for i in range(0, len(story), 4)], \
            "story chapter %d needs a page 0" % chapter
    for i in range(0, len(story), 4):
        assert story[i + 2] in strings and story[i + 3] in strings
    return struct.pack(">12i", *icons) + bytes(rows), shorts(story)


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: python3 data/make.py OUTDIR")
    outdir = sys.argv[1]
    os.makedirs(outdir, exist_ok=True)

    config, offsets = read_config()
    colour_names, colours = read_palette()
    sprites = read_sprites(colour_names)
    strings = read_strings()

    # i: header, shorts, ints
    for slot in range(33):
        assert config[slot] == 255 or 0 <= config[slot] < 110, "key slot %d" % slot
    assert all(config[49 + i] in (0, 90, 180, 270, 8192, 16384) for i in range(12))
    write(outdir, "i", bytes(9) + shorts(config) + struct.pack(">37i", *offsets))

    # p: one palette
    assert len(colours) < 255
    write(outdir, "p", bytes([1, len(colours) + 1]) + struct.pack(">%dH" % len(colours), *colours))

    # g0..g8: sprite chunks
    chunk = config[39:49]
    assert chunk == sorted(chunk) and chunk[8] <= 166
    assert sorted(sprites) == list(range(chunk[9])), "sprites must be numbered 0..%d" % (chunk[9] - 1)
    for k in range(9):
        write(outdir, "g%d" % k, sprite_file(sprites, chunk[k], chunk[k + 1]))

    # l: strings 0..count-1, all in group 0
    count = config[34]
    assert config[33] == 0 and config[34:39] == [count] * 5 and count <= 258
    assert max(strings) < count, "string %d is past the %d strings of config slot 34" % (max(strings), count)
    for number, text in strings.items():
        check_text(number, text)
    for number, n in PLACEHOLDERS.items():
        for p in range(1, n + 1):
            assert "%%%d" % p in strings[number], "string %d needs %%%d" % (number, p)
    write(outdir, "l", b"".join(java_utf(strings.get(i, "")) for i in range(count)))

    # menus: titles and labels exist; a list shows at most 8 items, at least one enabled
    for menu in range(13):
        start = 61 + config[109 + menu]
        assert config[start + 1] in strings
        if config[start] == 0:
            items = [i for i in config[start + 3:start + 3 + config[start + 2]] if i != -1]
            shown = [i for i in items if config[122 + 4 * i + 2] != 2]
            assert len(shown) <= 8 and any(config[122 + 4 * i + 2] == 0 for i in shown), "menu %d" % menu
    for item in range(16):
        assert config[122 + 4 * item + 3] in strings, "label of item %d" % item

    # b0: board icons, rows, story; b1: templates; b2..b5: levels
    world = sections("world.txt")
    icons_rows, story = world_block(world, strings)
    templates = [numbers(row) for row in table("templates.txt")]
    assert all(len(row) == 9 for row in templates)
    template_sprites = [row[0] for row in templates]
    assert len(set(template_sprites)) == len(templates) and 181 + len(templates) <= count
    levels = sections("levels.txt")
    blocks = {0: icons_rows + story, 1: shorts([v for row in templates for v in row])}
    for level in range(4):
        records = [numbers(row) for row in levels["level %d" % level]]
        assert all(len(r) == 9 for r in records) and records[0][7] >= 126
        loaded = set(range(chunk[0], chunk[1])) | set(range(chunk[3], chunk[5])) | \
            set(range(chunk[5 + level], chunk[6 + level]))
        targets = 0
        for sprite, x, y, _, kind, group, _, width, height in records:
            assert sprite in loaded, "level %d: sprite %d is not loaded in a level" % (level, sprite)
            if sprite in template_sprites:          # the template's type counts, not the record's
                kind = templates[template_sprites.index(sprite)][4]
            else:
                assert kind not in (0, 9), "level %d: target sprite %d has no template" % (level, sprite)
            targets += kind in (0, 9)
        assert targets >= 15, "level %d: 15 targets are needed for three stars" % level
        blocks[2 + level] = shorts([v for r in records for v in r])
    expected = {19: (0, len(icons_rows), len(story)), 22: (1, 0, len(blocks[1]))}
    for level in range(4):
        expected[25 + 3 * level] = (2 + level, 0, len(blocks[2 + level]))
    for slot, value in expected.items():
        assert tuple(offsets[slot:slot + 3]) == value, \
            "config.txt [ints] %d should be %d %d %d" % ((slot,) + value)
    for block, data in blocks.items():
        write(outdir, "b%d" % block, data)

    # m.wav: 0.1 s of silence, 16-bit signed mono at 22050 Hz
    samples = bytes(2 * 2205)
    write(outdir, "m.wav", b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVE"
          + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, 22050, 44100, 2, 16)
          + b"data" + struct.pack("<I", len(samples)) + samples)


if __name__ == "__main__":
    main()
