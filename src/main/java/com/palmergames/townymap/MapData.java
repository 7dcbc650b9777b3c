/*
 * Decodes a gzipped map reply into a grid of width by height blocks starting at a north-west
 * corner and answers lookups per block. After the header, legend and string table, each cell holds
 * a colour and indices into the shared strings, kept row by row in parallel arrays. The accessors
 * turn world coordinates into that row-major index.
 */
package com.palmergames.townymap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * The map the server sent, with a symbol, a colour, a tooltip, a command and
 * a town for every cell. Cells refer to a shared table of strings by index.
 */
final class MapData {

	final String title;
	final String footer;
	final int playerX, playerZ;
	final int westX, northZ, width, height;
	final String[] legend;

	private final String[] strings;
	private final int[] symbols;
	private final int[] colors;
	private final int[] hovers;
	private final int[] commands;
	private final int[] towns;

	private MapData(DataInputStream in) throws IOException {
		title = in.readUTF();
		footer = in.readUTF();
		playerX = in.readInt();
		playerZ = in.readInt();
		westX = in.readInt();
		northZ = in.readInt();
		width = in.readShort();
		height = in.readShort();

		legend = new String[in.readShort()];
		for (int i = 0; i < legend.length; i++)
			legend[i] = in.readUTF();

		strings = new String[in.readShort()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = in.readUTF();

		// Each cell takes 12 bytes: a short symbol index, an int colour and short hover, command
		// and town indices.
		int cells = width * height;
		symbols = new int[cells];
		colors = new int[cells];
		hovers = new int[cells];
		commands = new int[cells];
		towns = new int[cells];
		for (int i = 0; i < cells; i++) {
			symbols[i] = in.readShort();
			colors[i] = in.readInt();
			hovers[i] = in.readShort();
			commands[i] = in.readShort();
			towns[i] = in.readShort();
		}
	}

	static MapData read(byte[] gzipped) throws IOException {
		try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gzipped)))) {
			return new MapData(in);
		}
	}

	boolean contains(int x, int z) {
		// Bounds are half-open: with westX 100 and width 20, x runs from 100 to 119.
		return x >= westX && x < westX + width && z >= northZ && z < northZ + height;
	}

	/** Whether both points lie on the map. */
	boolean covers(int x1, int z1, int x2, int z2) {
		return contains(x1, z1) && contains(x2, z2);
	}

	/**
	 * Unlike town, these lookups do not check contains, so callers must pass a point on the map.
	 */
	String symbol(int x, int z) {
		return string(symbols[index(x, z)]);
	}

	int color(int x, int z) {
		return colors[index(x, z)];
	}

	String hover(int x, int z) {
		return string(hovers[index(x, z)]);
	}

	String command(int x, int z) {
		return string(commands[index(x, z)]);
	}

	String town(int x, int z) {
		return contains(x, z) ? string(towns[index(x, z)]) : null;
	}

	private int index(int x, int z) {
		// Example: with westX 100, northZ -50 and width 20, the point (105, -48) gives 2 * 20 + 5
		// = 45.
		return (z - northZ) * width + (x - westX);
	}

	private String string(int index) {
		// Any index outside the table, including a negative one, gives null.
		return index >= 0 && index < strings.length ? strings[index] : null;
	}
}
