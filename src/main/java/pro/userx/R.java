package pro.userx;

public final class R {
}
