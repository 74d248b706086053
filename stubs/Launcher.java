// Stand-in for the launcher that the update server lists: prints the args it got and ends the program.
public class Launcher {
	public static void main(String[] args) {
		System.out.println("Launcher started with args: " + String.join(" ", args));
		System.exit(0);
	}
}
