package standin
fun main(args: Array<String>) {}
