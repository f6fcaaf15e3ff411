/* Placeholder: the resource packer is written by the resources issue. */
public class Pack {
    public static void main(String[] args) {
    }
}
