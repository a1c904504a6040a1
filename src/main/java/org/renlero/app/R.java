package org.renlero.app;

public final class R {
	public static final class color {
		public static int black = 0x7f050021;
		public static int purple_200 = 0x7f050057;
		public static int purple_500 = 0x7f050058;
		public static int purple_700 = 0x7f050059;
		public static int teal_200 = 0x7f050066;
		public static int teal_700 = 0x7f050067;
		public static int white = 0x7f05006c;

		private color() {
		}
	}

	public static final class drawable {
		public static int ic_launcher_background = 0x7f070072;
		public static int ic_launcher_foreground = 0x7f070073;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0c0000;
		public static int ic_launcher_foreground = 0x7f0c0001;
		public static int ic_launcher_round = 0x7f0c0002;

		private mipmap() {
		}
	}

	public static final class string {
		public static int app_name = 0x7f0d001c;

		private string() {
		}
	}

	public static final class style {
		public static int Theme_RenleRo = 0x7f0e010f;

		private style() {
		}
	}

	public static final class xml {
		public static int backup_rules = 0x7f100000;
		public static int data_extraction_rules = 0x7f100001;

		private xml() {
		}
	}

	private R() {
	}
}
