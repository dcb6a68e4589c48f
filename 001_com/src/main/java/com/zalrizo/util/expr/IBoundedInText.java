/*
 * Lets an expression element record the span of source text it was read from. Position holds a
 * line and symbol index and orders positions by line first, then by symbol. Bounds pairs a start
 * and an end Position and tests whether a position falls inside the span, with both ends included.
 */
package com.zalrizo.util.expr;

public interface IBoundedInText {

	public void setBounds(Bounds bounds);
	public Bounds getBounds();

	public static class Position implements Cloneable {
		int line;
		int symbol; 
		public int getLine() {
			return line;
		}

		public int getSymbol() {
			return symbol;
		}

		public Position(int line, int symbol) {
			this.line = line;
			this.symbol = symbol;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("[ line = ").append(getLine()).append(", symbol = ").append(getSymbol()).append("]");
			return sb.toString();
		}
		
		/**
		 * Compares lines first and symbols only on a tie. For example, (2,5) is before (3,0) and
		 * before (2,6), but not before (2,5) itself.
		 */
		public boolean isBefore(Position pos) {
			if (pos.getLine() > this.getLine())	{
				return true;
			} else if (pos.getLine() < this.getLine()) {
				return false;
			} else {
				if (pos.getSymbol() > this.getSymbol()) {
					return true;
				} else {
					return false;
				}
			}
		}
		
		public boolean equals(Object obj) {
			if (obj instanceof Position) {
				return equals((Position)obj);
			} else {
				return false;
			}
		}
		
		
		public boolean equals(Position pos) {
			return ((line == pos.line) && (symbol == pos.symbol));
		}
		
		/**
		 * True only when this position comes strictly after pos, since equal positions are neither
		 * before nor after each other.
		 */
		public boolean isAfter(Position pos) {
			return !isBefore(pos) && !equals(pos);
		}
	}
	
	public static class Bounds implements Cloneable {
		Position start;
		Position end;
		
		public Position getStart() {
			return start;
		}

		public Position getEnd() {
			return end;
		}

		public Bounds(Position start, Position end) {
			this.start = start;
			this.end = end;
		}
		
		public Bounds(int startLine, int startSymbol, int endLine, int endSymbol) {
			this(new Position(startLine, startSymbol), new Position(endLine, endSymbol));
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("[ start = ").append(getStart()).append(", end = ").append(getEnd()).append("]");
			return sb.toString();
		}
		
		/**
		 * Both ends are included. With start (1,0) and end (1,9), the positions (1,0) and (1,9)
		 * are covered, but (1,10) is not.
		 */
		public boolean doesCoverPosition(Position pos) {
			return !(start.isAfter(pos) || end.isBefore(pos));
		}
	}
}
